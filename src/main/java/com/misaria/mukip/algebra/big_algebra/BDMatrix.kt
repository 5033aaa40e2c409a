package com.misaria.mukip.algebra.big_algebra

import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal

/**
 * Every element passes through nToBigDecimal; ragged rows are passed to BDMatrix as they stand.
 */
fun Iterable<Iterable<Number>>.toBDMatrix() = run {
    val matrix = this.map { row -> row.map { nToBigDecimal(it) }.toTypedArray() }.toTypedArray()
    BDMatrix(matrix)
}
