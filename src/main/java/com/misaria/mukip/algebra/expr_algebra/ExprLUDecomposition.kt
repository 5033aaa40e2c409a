package com.misaria.mukip.algebra.expr_algebra

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst

/**
 * Not strict sumOf:
 * * iterates once
 * * returns 0 on an empty iterable
 */
private fun <T> Iterable<T>.sumOf(function: (T)->AlgebraExpr): AlgebraExpr {
    // A null accumulator means the first element is taken as is, so no "0 +" term is added; [a, b]
    // gives a + b.
    return this.fold(null as AlgebraExpr?) { acc, elem -> acc?.plus(function(elem)) ?: function(elem)} ?: ExprConst.EZERO
}
