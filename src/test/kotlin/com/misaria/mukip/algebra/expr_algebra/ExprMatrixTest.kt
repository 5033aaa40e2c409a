package com.misaria.mukip.algebra.expr_algebra

import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprVar
import kotlin.test.Test
import kotlin.test.assertEquals

class ExprMatrixTest {
    @Test
    fun detIsTheCofactorExpansion() {
        val a = arrayOf(intArrayOf(2, 0, 1), intArrayOf(1, 3, 2), intArrayOf(1, 1, 1))
        val m = ExprMatrix(3, 3) { i, j -> if (i == 1 && j == 1) ExprVar("x") else ExprConst(a[i][j]) }
        // 2(x - 2) - 0 + (1 - x) = x - 3
        assertEquals(2.0, m.det().arithmetic(mapOf("x" to 5)).toDouble(), 1e-12)
        assertEquals(ExprConst(7), ExprMatrix(2, 2) { i, j -> ExprConst(a[i][j] + j) }.det().simplify())
    }
}
