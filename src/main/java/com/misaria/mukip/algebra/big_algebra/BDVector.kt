/*
 * Keeps BigDecimal entries in a list that grows through add and is read and written by index.
 * Slicing, joining and arithmetic each build a new vector and leave this one unchanged. Scaling
 * and the dot product multiply at the shared precision, while plus and minus add exactly.
 */
package com.misaria.mukip.algebra.big_algebra

import com.misaria.mukip.algebra.big_decimal_math.times
import java.math.BigDecimal

/**
 * Growable vector of BigDecimal; init fills the entries in index order, zero by default.
 */
class BDVector(size: Int, init: (Int) -> BigDecimal = { BigDecimal.ZERO }) : Iterable<BigDecimal> {
    private val data = ArrayList<BigDecimal>(size).apply { for (i in 0 until size) add(init(i)) }

    val size: Int get() = data.size

    fun size() = data.size

    val indices: IntRange get() = 0 until size

    operator fun get(i: Int): BigDecimal = data[i]

    operator fun set(i: Int, v: BigDecimal) {
        data[i] = v
    }

    fun add(v: BigDecimal) {
        data.add(v)
    }

    override fun iterator(): Iterator<BigDecimal> = data.iterator()

    // BigDecimal is immutable, so copying the references is enough.
    fun clone() = BDVector(size) { data[it] }

    // If from is greater than toExclusive, the size is negative, which ArrayList rejects.
    fun subVector(from: Int, toExclusive: Int) = BDVector(toExclusive - from) { data[from + it] }

    fun putSubVector(start: Int, v: BDVector) {
        // Overwrites entries in place from start and never grows, so v must fit before the end.
        v.forEachIndexed { i, x -> data[start + i] = x }
    }

    // For sizes 2 and 3, index 3 reads other[1].
    infix fun join(other: BDVector) = BDVector(size + other.size) { if (it < size) data[it] else other[it - size] }

    // Sized by this vector, so a shorter b throws and the extra entries of a longer b are ignored;
    // minus and the dot product behave the same way.
    operator fun plus(b: BDVector) = BDVector(size) { data[it] + b[it] }

    operator fun minus(b: BDVector) = BDVector(size) { data[it] - b[it] }

    operator fun times(k: BigDecimal) = BDVector(size) { data[it] * k }

    /** Dot product. */
    operator fun times(b: BDVector): BigDecimal {
        var sum = BigDecimal.ZERO
        for (i in indices) sum += data[i] * b[i]
        return sum
    }

    operator fun unaryMinus() = BDVector(size) { -data[it] }

    fun transformIndexed(f: (Int, BigDecimal) -> BigDecimal) = BDVector(size) { f(it, data[it]) }

    // Each entry is rounded to the nearest double.
    fun toDoubleArray() = DoubleArray(size) { data[it].toDouble() }
}
