/*
 * Wraps a number as a leaf expression with no variables or children. Its derivative is EZERO, and
 * simplify, substitute and substituteNodes return the same object. Equality compares numeric value
 * across number types, and hashing goes through Double, so equal constants act as one key in the
 * maps and caches of the other nodes.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.big_decimal_math.BigDecimalConstants
import com.misaria.mukip.algebra.number_math.equalTo
import com.misaria.mukip.algebra.number_math.simplify

/**
 * A number. The value is stored simplified, so ExprConst(0.0) equals EZERO and `value == 0` holds.
 */
class ExprConst(value: Number) : AlgebraExpr(true) {

    val value: Number = value.simplify()

    /**
     * A constant whose text begins with a minus gets the same order as a power; the others get 0.
     */
    override val order: Int
        get() = if (toString().startsWith("-")) 1 else 0

    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): ExprConst = EZERO

    override fun simplify(): ExprConst = this

    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number = value

    override fun quickArithmetic(valueList: List<Number>): Number = value

    override fun substitute(sub: Map<String, AlgebraExpr>): ExprConst = this

    override val variables: Set<String>
        get() = emptySet()

    /**
     * A constant has no variable to solve for, so reaching one always fails.
     */
    override fun simpleSolve(a: Number): Nothing {
        throw Exception("Constant $value cannot be solved!")
    }

    override fun equals(other: Any?): Boolean = other is ExprConst && value.equalTo(other.value)

    // Through Double, so values equal across number types hash alike.
    override fun hashCode(): Int = value.toDouble().let { if (it == 0.0) 0 else it.hashCode() }

    override val childNodes: List<AlgebraExpr>
        get() = emptyList()

    override fun substituteNodes(nodes: List<AlgebraExpr>): ExprConst = this

    override fun toString(): String = value.toString()

    companion object {
        val EZERO = ExprConst(0)
        val EONE = ExprConst(1)
        val ENegONE = ExprConst(-1)
        // ExprMultiply treats this base specially: EE^x prints as exp(x) and is evaluated with
        // exp.
        val EE = ExprConst(BigDecimalConstants.E)
    }
}

/**
 * Lets a plain number lead an expression, e.g. 2 * x becomes ExprConst(2) * x.
 */
operator fun Number.times(e: AlgebraExpr): ExprMultiply = ExprConst(this) * e

operator fun Number.div(e: AlgebraExpr): ExprMultiply = ExprConst(this) / e
