/*
 * Stores a square sparse matrix as diagonals keyed by column offset, each a starting column plus
 * values, with a map of single entries outside them. Lookup, product, Jacobi step and dense copy
 * all share that layout, and solve uses the tridiagonal factors c1 and dd, built lazily once and
 * reused by every solveThomas call.
 */
package com.misaria.mukip.algebra.big_algebra

import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.big_decimal_math.isZero
import com.misaria.mukip.algebra.big_decimal_math.times

import java.math.BigDecimal

class BDBandMatrix(
        val size: Int,
        val diagonals: Map<Int, Pair<Int, BDVector>>,
        val extra: Map<Pair<Int, Int>, BigDecimal>
) {
    /**
     * An index outside the diagonal's vector falls through to extra, then to zero.
     */
    fun get(i: Int, j: Int): BigDecimal {
        val offset = j - i
        return diagonals[offset]
            ?.let { (startCol, vec) ->
                val idx = j - startCol
                if (idx in vec.indices) vec[idx] else null
            } ?: extra[i to j] ?: 0.toBigDecimal()
    }

    infix fun times(b: BDVector): BDVector {
        assert(size == b.size)

        var x = BDVector(size)

        for ((offset, pair) in diagonals) {
            val (startC, v) = pair
            v.forEachIndexed { iv, aij ->
                if (!aij.isZero()) {
                    // Element iv lies in column iv + startC and in row column minus offset, so
                    // offset 1 with startC 1 puts element 0 at A[0][1].
                    val j = iv + startC
                    val i = j - offset

                    x[i] += aij * b[j]
                }
            }
        }

        for ((pos, aij) in extra) {
            val (i, j) = pos
            x[i] += aij * b[j]
        }

        return x
    }

    val a by lazy { getDiagonal(-1) }
    val b by lazy { getDiagonal(0) }
    val c by lazy { getDiagonal(1) }

    /**
     * Pads the diagonal with zeros to length size - |offset|, indexed by the smaller of row and
     * column; the !! throws when the offset is not stored.
     */
    fun getDiagonal(offset: Int): BDVector {
        val (start, vector) = diagonals[offset]!!

        val length = if (offset > 0) size - offset else size + offset

        // For example, size 4, offset 1 and start 2 give s = 1, so two stored values fill v2[1]
        // and v2[2] of a length-3 vector.
        val s = if (offset > 0) start - offset else start
        if (s == 0 && vector.size == length) return vector

        val v2 = BDVector(length)
        vector.forEachIndexed { i, v -> v2[i + s] = v }

        return v2
    }

    fun solve(b: BDVector): BDVector {
        // TODO generalize?
        if (diagonals.keys.all { it in -1..1 }) {
            if (extra.isEmpty()) {
                return solveThomas(b)
            } else if (extra.size > 1) {
                throw NotImplementedError()
            }

            // Single off-band entry: Sherman-Morrison correction on top of the tridiagonal solve
            val (pos, p) = extra.entries.first()
            val (i, j) = pos

            // With u = e_i and v = p e_j, the matrix is the tridiagonal part plus u times v
            // transposed.
            val u = BDVector(size)
            val v = BDVector(size)
            u[i] = 1.toBigDecimal()
            v[j] = p

            val y = solveThomas(b)
            val q = v * y
            val z = solveThomas(u)
            val w = v * z + 1.toBigDecimal()

            // By linearity this equals y - z q / w, with q = v*y and w = 1 + v*z.
            return y - solveThomas(u * (q / w))
        }

        throw NotImplementedError()
    }

    /**
     * Forward-sweep coefficients c1[i] = c[i] / (b[i] - a[i-1] c1[i-1]) depend only on the matrix,
     * so they are computed once; this needs size of at least 2.
     */
    val c1 by lazy {
        BDVector(size - 1).also { v ->
            v[0] = c[0] / b[0]
            for (i in 1 until size - 1) {
                v[i] = c[i] / (b[i] - a[i - 1] * v[i - 1])
            }
        }
    }

    /**
     * dd[i] is the pivot of row i + 1, the same denominator used in c1.
     */
    val dd by lazy {
        BDVector(size - 1) { i -> b[i + 1] - a[i] * c1[i] }
    }

    /**
     * No pivoting is done, so b[0] and every dd value must be nonzero.
     */
    private fun solveThomas(d: BDVector): BDVector {
        val d1 = BDVector(size)
        d1[0] = d[0] / b[0]
        for (i in 1 until size) {
            d1[i] = (d[i] - a[i - 1] * d1[i - 1]) / dd[i - 1]
        }

        val x = BDVector(size)
        x[size - 1] = d1[size - 1]
        for (i in size - 2 downTo 0) {
            x[i] = d1[i] - c1[i] * x[i + 1]
        }

        return x
    }

    /**
     * Computes (b[i] minus the off-diagonal row terms times x) / A[i][i], starting from a copy of
     * b so that x is read unchanged.
     */
    fun jacobiIterate(b: BDVector, x: BDVector): BDVector {
        var x1 = b.clone()
        for ((offset, pair) in diagonals) {
            if (offset == 0) continue
            var (startC, v) = pair
            v.forEachIndexed { iv, aij ->
                val j = iv + startC
                val i = j - offset
                x1[i] -= aij * x[j]
            }
        }

        for ((pos, aij) in extra) {
            val (i, j) = pos
            x1[i] -= aij * x[j]
        }

        getDiagonal(0).forEachIndexed { i, aii -> x1[i] /= aii }

        return x1
    }

    fun toBDMatrix(): BDMatrix {
        val m = BDMatrix(size, size)

        for ((offset, pair) in diagonals) {
            var (startC, v) = pair
            v.forEachIndexed { iv, aij ->
                val j = iv + startC
                val i = j - offset
                m[i, j] = aij
            }
        }

        // Extra values are written last, so they win at a position shared with a diagonal, whereas
        // get prefers the diagonal.
        for ((pos, aij) in extra) {
            val (i, j) = pos
            m[i, j] = aij
        }

        return m
    }
}
