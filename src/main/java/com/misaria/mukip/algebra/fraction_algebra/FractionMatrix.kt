/*
 * Stores a matrix of fractions as an array of rows and provides element access, row selection,
 * rank and linear solving. Solving goes through an LU decomposition that is built lazily from a
 * copy of the array. Element changes made after the first solve are therefore not seen by it.
 */
package com.misaria.mukip.algebra.fraction_algebra

import com.misaria.mukip.algebra.number_math.Fraction

class FractionMatrix(val rows: Int, val columns: Int, private var array: Array<Array<Fraction>>) {

    constructor(
        rows: Int,
        columns: Int,
        action: (Int, Int) -> Fraction
    ) : this(rows, columns, Array(rows) { i -> Array(columns) { j -> action(i, j) } })

    // Decomposition is computed on first use
    val lu by lazy { FractionLUDecomposition(this) }
    fun set(i: Int, j: Int, value: Int) {
        array[i][j] = Fraction(value, 1)
    }
    operator fun set(i: Int, j: Int, value: Fraction) {
        array[i][j] = value
    }
    operator fun get(i: Int, j: Int): Fraction {
        return array[i][j]
    }

    fun getArrayCopy(): Array<Array<Fraction>> {
        // Each row array is cloned, so row swaps and assignments on the copy leave this matrix
        // unchanged.
        return Array(rows){ array[it].clone() }
    }

    fun rank(): Int {
        val matrix = getArrayCopy()
        var rank = 0
        var i = 0
        var j = 0
        // Runs Gaussian elimination on a copy and counts the pivots found. For example,
        // [[1,2],[2,4]] reduces row 1 to [0,0], which gives a rank of 1.
        while (i < rows && j < columns) {
            var pivotRow = -1
            for (r in i until rows) {
                if (!matrix[r][j].isZero()) {
                    pivotRow = r
                    break
                }
            }
            // A column with no nonzero entry at or below row i is skipped without moving on to the
            // next row.
            if (pivotRow == -1) {
                j++
                continue
            }
            if (pivotRow != i) {
                val temp = matrix[i]
                matrix[i] = matrix[pivotRow]
                matrix[pivotRow] = temp
            }
            val pivot = matrix[i][j]
            for (c in j until columns) {
                matrix[i][c] /= pivot
            }
            for (r in i + 1 until rows) {
                if (!matrix[r][j].isZero()) {
                    val factor = matrix[r][j]
                    for (c in j until columns) {
                        matrix[r][c] -= factor * matrix[i][c]
                    }
                }
            }
            rank++
            i++
            j++
        }
        return rank
    }


    fun solve(b: List<Fraction>): List<Fraction> {
        return lu.solve(b)
    }

    fun getColumn(col: Int): List<Fraction> {
        return List(rows){array[it][col]}
    }

    fun getMatrix(r: IntArray, j0: Int, j1: Int): FractionMatrix {
        // Takes rows in the order listed in r, which may repeat or reorder them, and columns j0
        // through j1 inclusive.
        return FractionMatrix(r.size, j1-j0+1) { i, j -> array[r[i]][j0 + j] }
    }

    companion object {
        fun fromRowVectors(vectors: List<List<Fraction>>): FractionMatrix {
            val rows = vectors.size
            // The first vector sets the column count, and an empty list gives a 0 by 0 matrix.
            val cols = if (rows > 0) vectors[0].size else 0
            val data = Array(rows) { i ->
                Array(cols) { j ->
                    vectors[i][j]
                }
            }
            return FractionMatrix(rows, cols, data)
        }

        fun fromColumnVectors(vectors: List<List<Fraction>>): FractionMatrix {
            val cols = vectors.size
            // Each vector becomes a column, so entry (i, j) is element i of vector j.
            val rows = if (cols > 0) vectors[0].size else 0
            val data = Array(rows) { i ->
                Array(cols) { j ->
                    vectors[j][i]
                }
            }
            return FractionMatrix(rows, cols, data)
        }
    }
}
