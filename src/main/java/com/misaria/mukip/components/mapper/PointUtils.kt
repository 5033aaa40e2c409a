/*
 * Element-wise arithmetic, affine dot products and homogeneous column vectors for double and int
 * arrays, plus readable formatting of their contents. In the scale functions, the longer operand's
 * extra last element is a constant offset, which matches the trailing 1.0 that vector appends.
 */
package com.misaria.mukip.components.mapper

import Jama.Matrix
import com.misaria.mukip.indexedSumOf
import com.misaria.mukip.point.MapPoint

/**
 * Sizes must match, or a plain Exception is thrown instead of the longer array being cut short.
 */
operator fun IntArray.plus(b: IntArray): IntArray {
    if (this.size != b.size) throw Exception()
    return IntArray(this.size) { this[it] + b[it] }
}

operator fun DoubleArray.plus(b: DoubleArray): DoubleArray {
    if (this.size != b.size) throw Exception()
    return DoubleArray(this.size) { this[it] + b[it] }
}

/**
 * Dividing by 0.0 gives infinities or NaN rather than throwing.
 */
operator fun DoubleArray.div(b: Double): DoubleArray {
    return DoubleArray(this.size) { this[it] / b}
}

/**
 * Dot product of the two arrays, where the extra last element of the longer one is added as a constant term.
 */
fun DoubleArray.scale(b: DoubleArray): Double {
    // Sizes must differ by exactly one. For this = [2, 3, 5] and b = [1, 4], the result is 2*1 +
    // 3*4 + 5 = 19.
    return when (this.size) {
        b.size + 1 -> {
            b.indexedSumOf { i, it -> this[i] * it } + this[this.size - 1]
        }
        b.size - 1 -> {
            this.indexedSumOf { i, it -> b[i] * it } + b[b.size - 1]
        }
        else -> {
            throw Exception("Cannot scale! The length of two double array is ${this.size} and ${b.size}.")
        }
    }
}

/**
 * This follows the same size rule, with the MapPoint indexed and iterated like an array.
 */
fun DoubleArray.scale(b: MapPoint): Double {
    return when (this.size) {
        b.size + 1 -> {
            var result = 0.0
            for ((i, it) in b.withIndex())
                result += this[i] * it
            result + this[this.size - 1]
        }
        b.size - 1 -> {
            this.indexedSumOf { i, it -> b[i] * it } + b[b.size - 1]
        }
        else -> {
            throw Exception("Cannot scale! The length of two double array is ${this.size} and ${b.size}.")
        }
    }
}

/**
 * Column vector in homogeneous form: the values followed by 1.0.
 */
val DoubleArray.vector: Matrix
    get() {
        // Jama fills size+1 rows column by column, so this is a single column. For [3, 4], the
        // result is (3, 4, 1).
        return Matrix(DoubleArray(this.size + 1) { if (it == this.size) 1.0 else this[it] }, this.size + 1)
    }

val List<Double>.vector: Matrix
    get() {
        return Matrix(DoubleArray(this.size + 1) { if (it == this.size) 1.0 else this[it] }, this.size + 1)
    }

fun IntArray.content(): String {
    return joinToString(prefix = "(", postfix = ")", separator = ", ") { it.toString() }
}

fun DoubleArray.content(): String {
    // Each value is rounded to three decimals in the default locale.
    return joinToString(prefix = "(", postfix = ")", separator = ", ") { "%.3f".format(it) }
}
