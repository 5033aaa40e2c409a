/*
 * Factors a fraction matrix into permuted lower and upper triangular parts and solves linear
 * systems with them. The secondary constructor copies the matrix and fills lu one column at a
 * time. It records row swaps in piv and their parity in pivSign, and both solve methods read these
 * fields. Below the diagonal, lu holds the multipliers of the unit lower factor; on and above it,
 * lu holds the upper factor.
 */
package com.misaria.mukip.algebra.fraction_algebra

import com.misaria.mukip.algebra.number_math.Fraction
import com.misaria.mukip.algebra.number_math.fSumOf
import kotlin.math.min

class FractionLUDecomposition(private var lu: Array<Array<Fraction>>, private var piv: IntArray, private val rows: Int, private val columns: Int, private var pivSign: Int) {

    // LU decomposition with partial pivoting, computed column by column
    constructor(a: FractionMatrix): this(a.getArrayCopy(), IntArray(a.rows) { it }, a.rows, a.columns, 1) {
        val luColumnJ = Array(rows) {Fraction(0, 1)}
        for(j in 0..<columns) {
            for(i in 0..<rows) {
                // The column is copied out so that later rows in the dot products below read
                // entries already updated in this pass.
                luColumnJ[i] = lu[i][j]
            }
            for(i in 0..<rows) {
                // For i <= j this yields an upper entry; for i > j it yields a value still to be
                // divided by the pivot.
                val s = (0..<min(i, j)).fSumOf{lu[i][it] * luColumnJ[it]}
                luColumnJ[i] -= s
                lu[i][j] = luColumnJ[i]
            }
            var p = j
            for(i in j+1..<rows) {
                // Chooses the row at or below j with the largest absolute value; for example,
                // column values 1, -3, 2 at j = 0 give p = 1.
                if(luColumnJ[i].abs() > luColumnJ[p].abs()) {
                    p = i
                }
            }
            if (p != j) {
                // Whole rows are swapped, including the multipliers already stored to their left,
                // so the lower factor stays aligned with piv.
                for (k in 0..<columns) {
                    val t = lu[p][k]
                    lu[p][k] = lu[j][k]
                    lu[j][k] = t
                }
                val t = piv[p]
                piv[p] = piv[j]
                piv[j] = t
                pivSign = -pivSign
            }
            if ((j < rows) && !lu[j][j].isZero()) {
                for (i in j + 1..<rows) {
                    lu[i][j] /= lu[j][j]
                }
            }
        }
    }

    private fun isNotSingular(): Boolean {
        return (0..<columns).all{ j -> !lu[j][j].isZero()}
    }

    fun solve(b: List<Fraction>): List<Fraction> {
        if(b.size != rows) throw IllegalArgumentException("Matrix row dimensions must agree.")
        if(!isNotSingular())  throw IllegalArgumentException("Matrix is singular.")
        // Applies the permutation: x[i] = b[piv[i]].
        val x = piv.map{b[it]}.toMutableList()
        for(k in 0..<columns) {
            // Forward substitution needs no division because the lower factor's diagonal is
            // implicitly 1.
            for(i in k+1..<columns) {
                x[i] -= x[k]*lu[i][k]
            }
        }
        // Back substitution with the upper factor runs from the last row upward.
        for(k in columns-1 downTo 0) {
            if(lu[k][k].isZero()) {
                if(!x[k].isZero()) throw Exception("Unsolvable.")
                else x[k] = Fraction(0, 1)
            }
            x[k] /= lu[k][k]
            for(i in 0..<k) {
                x[i] -= x[k]*lu[i][k]
            }
        }
        return x
    }

    fun solve(b: FractionMatrix): FractionMatrix {
        if(b.rows != rows) throw IllegalArgumentException("Matrix row dimensions must agree.")
        if(!isNotSingular())  throw IllegalArgumentException("Matrix is singular.")
        // Applies the same permutation and substitutions to every column of b at once.
        val x = b.getMatrix(piv, 0, b.columns-1)
        for(k in 0..<columns) {
            for(i in k+1..<columns) {
                for(j in 0..<b.columns) {
                    x[i, j] = x[i, j] - x[k, j] * lu[i][k]
                }
            }
        }
        for(k in columns-1 downTo 0) {
            for(j in 0..<b.columns) {
                if(lu[k][k].isZero()) {
                    if(!x[k, j].isZero()) throw Exception("Unsolvable.")
                    else x[k, k] = Fraction(1, 0)
                }
                x[k, j] = x[k, j] / lu[k][k]
            }
            for(i in 0..<k) {
                for(j in 0..<b.columns) {
                    x[i, j] = x[i, j] - x[k, j]* lu[i][k]
                }
            }
        }
        return x
    }

    override fun toString(): String {
        return lu.joinToString(separator="\n ", prefix="[", postfix="]") {
            row -> row.joinToString(separator="\t", prefix="[", postfix="]") {
                // Each entry is shown as a double in scientific notation.
                num -> "%6e".format(num.toDouble())
            }
        }
    }
}
