/*
 * Checks that BDMatrix solves a 5×5 system both directly and through a block ILU built for 16
 * threads, and that solving a singular matrix throws IllegalArgumentException.
 */
package com.misaria.mukip.algebra.big_algebra

import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BDMatrixTest {
    private fun matrix(vararg rows: List<Int>) = rows.map { r -> r.map { it as Number } }.toBDMatrix()

    @Test
    fun solveSmallSystem() {
        val a = matrix(
            listOf(4, 1, 0, 0, 1),
            listOf(1, 5, 2, 0, 0),
            listOf(0, 2, 6, 1, 0),
            listOf(0, 0, 1, 3, 1),
            listOf(2, 0, 0, 1, 7),
        )
        // The solution is (1, 2, 3, 4, 5). The right-hand side is a * expected, so both solvers
        // must recover it to within 1e-100.
        val expected = BDVector(5) { BigDecimal(it + 1) }
        // 16 threads give a 4×4 grid of size-2 blocks, the last of them past n = 5.
        for (x in listOf(a.solve(a * expected), a.computeBlockILU(16).solve(a * expected, 16))) {
            x.forEachIndexed { i, v ->
                assertTrue((v - expected[i]).abs() < BigDecimal("1e-100"), "x[$i] = $v")
            }
        }
    }

    @Test
    fun singularMatrixThrows() {
        // The second row is twice the first, so the matrix has rank 2.
        val a = matrix(listOf(1, 2, 3), listOf(2, 4, 6), listOf(1, 1, 1))
        assertFailsWith<IllegalArgumentException> { a.solve(BDVector(3) { BigDecimal.ONE }) }
    }
}
