/*
 * Holds per-point solve state in atomic fields: which directions were tried, a progress counter
 * and a success flag.
 */
package com.misaria.mukip.components.mapper

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class PointState(directions: Int) {

    private val data = Array(directions) { AtomicBoolean(false) }

    val progress = AtomicInteger(0)

    val succeeded = AtomicBoolean(false)

    fun directionTried(i: Int) = data[i].get()

    fun setDirectionTried(i: Int) {
        data[i].set(true)
    }

    /**
     * True only with no success, zero progress and every direction tried.
     */
    fun failed() = !succeeded.get() && progress.get() == 0 && data.all { it.get() }
}
