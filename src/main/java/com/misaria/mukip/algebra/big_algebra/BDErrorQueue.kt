/*
 * Keeps a sliding window of recent errors and returns false once too many errors in a row fail to
 * beat the window minimum scaled by threshold; clear resets it.
 */
package com.misaria.mukip.algebra.big_algebra

import com.misaria.mukip.algebra.big_decimal_math.times

import java.math.BigDecimal

class BDErrorQueue(
        val size: Int,
        private val threshold: BigDecimal,
        private val patience: Int
) {
    fun clear() { queue.clear(); badCount = 0 }

    private var badCount = 0
    private val queue = ArrayDeque<BigDecimal>(size)

    /**
     * The minimum is taken before appending, so an error is compared only with earlier ones. For
     * example, with threshold 0.9 and minimum 1.0, an error of 0.95 counts as bad.
     */
    fun add(error: BigDecimal): Boolean {
        val minError = queue.minOrNull()
        queue.addLast(error)

        if (queue.size < size) return true
        if (queue.size == size) queue.removeFirst()

        if (error < minError!! * threshold) {
            badCount = 0
        } else {
            badCount++
        }

        return badCount <= patience
    }
}
