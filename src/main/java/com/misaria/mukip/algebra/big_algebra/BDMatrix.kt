package com.misaria.mukip.algebra.big_algebra

import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.components.mapper.task.PauseFlag
import java.math.BigDecimal

/**
 * Dense matrix of BigDecimal stored row by row; iterating it gives the rows in order.
 */
class BDMatrix(val rows: Int, val columns: Int, private val array: Array<Array<BigDecimal>>) : Iterable<Array<BigDecimal>> {

    // init is called row by row, each row in column order.
    constructor(
        rows: Int,
        columns: Int,
        init: (Int, Int) -> BigDecimal = { _, _ -> BigDecimal.ZERO }
    ) : this(rows, columns, Array(rows) { i -> Array(columns) { j -> init(i, j) } })

    constructor(array: Array<Array<BigDecimal>>) : this(array.size, if (array.isEmpty()) 0 else array[0].size, array)

    operator fun get(i: Int, j: Int): BigDecimal = array[i][j]

    operator fun set(i: Int, j: Int, value: BigDecimal) {
        array[i][j] = value
    }

    override fun iterator(): Iterator<Array<BigDecimal>> = array.iterator()

    // A copy, since blocks are factorised in place.
    fun getSubMatrix(rowRange: IntRange, colRange: IntRange) =
        BDMatrix(rowRange.count(), colRange.count()) { i, j -> array[rowRange.first + i][colRange.first + j] }

    fun transpose() = BDMatrix(columns, rows) { i, j -> array[j][i] }

    operator fun times(b: BDMatrix) = BDMatrix(rows, b.columns) { i, j ->
        var sum = BigDecimal.ZERO
        for (k in 0 until columns) sum += array[i][k] * b[k, j]
        sum
    }

    operator fun times(v: BDVector) = matVec(this, v)

    /**
     * Solves A x = b through the parallel block LU, which does not pivot: a zero pivot, as in a
     * singular matrix, throws IllegalArgumentException.
     */
    fun solve(b: BDVector, pauseFlag: PauseFlag? = null): BDVector {
        val numThreads = Runtime.getRuntime().availableProcessors()
        return computeBlockILU(numThreads, pauseFlag).solve(b, numThreads)
    }
}

/**
 * Every element passes through nToBigDecimal; ragged rows are passed to BDMatrix as they stand.
 */
fun Iterable<Iterable<Number>>.toBDMatrix() = run {
    val matrix = this.map { row -> row.map { nToBigDecimal(it) }.toTypedArray() }.toTypedArray()
    BDMatrix(matrix)
}
