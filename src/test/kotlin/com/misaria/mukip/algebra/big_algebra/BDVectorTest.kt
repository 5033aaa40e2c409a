/*
 * Checks BDVector element-wise arithmetic, dot product, slicing, joining, copying and growth.
 * Results are compared as exact ints.
 */
package com.misaria.mukip.algebra.big_algebra

import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals

class BDVectorTest {
    private fun vector(vararg v: Int) = BDVector(v.size) { BigDecimal(v[it]) }
    private fun BDVector.ints() = map { it.intValueExact() }

    @Test
    fun arithmetic() {
        val a = vector(1, 2, 3)
        val b = vector(4, 5, 6)
        assertEquals(listOf(5, 7, 9), (a + b).ints())
        assertEquals(listOf(-3, -3, -3), (a - b).ints())
        assertEquals(listOf(2, 4, 6), (a * BigDecimal(2)).ints())
        // The product of two vectors is their dot product: 4 + 10 + 18 = 32.
        assertEquals(32, (a * b).intValueExact())
        assertEquals(listOf(-1, -2, -3), (-a).ints())
        assertEquals(listOf(1, 20, 3), a.transformIndexed { i, v -> if (i == 1) v * BigDecimal.TEN else v }.ints())
    }

    @Test
    fun piecesAndCopies() {
        val a = vector(1, 2, 3, 4)
        // The end index is exclusive, so subVector(1, 3) takes indices 1 and 2.
        assertEquals(listOf(2, 3), a.subVector(1, 3).ints())
        assertEquals(listOf(1, 2, 3, 4, 9), (a join vector(9)).ints())

        val c = a.clone()
        c[0] = BigDecimal.TEN
        c.putSubVector(2, vector(7, 8))
        assertEquals(listOf(10, 2, 7, 8), c.ints())
        // The clone is independent: writing to c leaves a unchanged.
        assertEquals(listOf(1, 2, 3, 4), a.ints())

        // The vector starts with size 0 and grows by one element with each add.
        val grown = BDVector(0)
        grown.add(BigDecimal.ONE)
        grown.add(BigDecimal.TEN)
        assertEquals(2, grown.size())
        assertEquals(listOf(1, 10), grown.ints())
    }
}
