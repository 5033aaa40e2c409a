package com.misaria.mukip.algebra.expr_algebra

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprAdd
import com.misaria.mukip.algebra.expr.ExprConst

/**
 * Matrix of expressions, filled row by row from init(i, j).
 */
class ExprMatrix(rows: Int, columns: Int, init: (Int, Int) -> AlgebraExpr) {

    /**
     * init runs once per entry, row by row, when the matrix is built.
     */
    private val data: List<List<AlgebraExpr>> = List(rows) { i -> List(columns) { j -> init(i, j) } }

    operator fun get(i: Int): List<AlgebraExpr> = data[i]

    /**
     * Determinant by cofactor expansion along the first row; entries that simplify to 0 are
     * skipped. Meant for the small systems of Cramer's rule.
     */
    fun det(): AlgebraExpr = det(data.map { r -> r.map { it.simplify() } })

    private fun det(m: List<List<AlgebraExpr>>): AlgebraExpr {
        // An empty matrix has determinant 1, the empty product.
        if (m.isEmpty()) return ExprConst.EONE
        if (m.size == 1) return m[0][0]
        // The Boolean is true for even j, following the cofactor sign (-1)^j; each minor drops row
        // 0 and column j.
        return ExprAdd(m[0].indices.mapNotNull { j ->
            if (m[0][j] == ExprConst.EZERO) null
            else (m[0][j] * det(m.drop(1).map { r -> r.filterIndexed { k, _ -> k != j } })) to (j % 2 == 0)
        })
    }
}
