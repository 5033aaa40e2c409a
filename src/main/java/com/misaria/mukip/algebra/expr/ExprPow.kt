/*
 * Represents base^exponent as its own node, but most of its work goes to ExprMultiply. The
 * derivative, the value and the text come from that class's companion helpers. simplify and expand
 * rewrite the node as a product with one factor. A base of EE is printed and evaluated as exp.
 * arithmetic stores its result in subDict under this node, so a repeated subexpression is computed
 * once for each map.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.number_math.div
import com.misaria.mukip.algebra.number_math.power

/**
 * base^exponent; ExprPow(EE, x) is exp(x).
 */
class ExprPow(val base: AlgebraExpr, val exponent: AlgebraExpr) : AlgebraExpr() {

    /**
     * base and exponent are vals, so the hash is fixed once it is computed, and equals checks it
     * first as a cheap filter.
     */
    private val hash by lazy(LazyThreadSafetyMode.PUBLICATION) { 31 * base.hashCode() + exponent.hashCode() }

    override val order: Int
        get() = 1

    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr =
        ExprMultiply.powerDerivative(base, exponent, varName, sub)

    /**
     * Simplified as a product of this one factor, so x^2 becomes the variable x^2, a constant
     * integer power is folded and (x * y)^2 becomes x^2 * y^2.
     */
    override fun simplify(): AlgebraExpr =
        if (simplified) this else ExprMultiply(listOf(base to exponent)).simplify()

    /**
     * (x + 1)^2 becomes x * x + x * 1 + 1 * x + 1 * 1. A negative or non-integer exponent keeps
     * the power over the expanded base, so the result is an ExprMultiply or an ExprAdd, never an
     * ExprPow.
     */
    override fun expand(): AlgebraExpr = ExprMultiply(listOf(base to exponent)).expand()

    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number {
        subDict?.get(this)?.let { return it }
        // The exponent is evaluated even when the base is EE, and powerValue then applies exp to
        // it.
        val r = ExprMultiply.powerValue(base, base.arithmetic(values, sub, subDict), exponent.arithmetic(values, sub, subDict))
        subDict?.set(this, r)
        return r
    }

    /**
     * Unlike arithmetic, no cache is used, so shared subexpressions are evaluated again each time.
     */
    override fun quickArithmetic(valueList: List<Number>): Number =
        ExprMultiply.powerValue(base, base.quickArithmetic(valueList), exponent.quickArithmetic(valueList))

    override fun substitute(sub: Map<String, AlgebraExpr>): ExprPow = ExprPow(base.substitute(sub), exponent.substitute(sub))

    override val variables: Set<String>
        get() = base.variables + exponent.variables

    /**
     * Solves base^c = a for a constant exponent c as base = a^(1/c).
     */
    override fun simpleSolve(a: Number): Number {
        // The base's own simpleSolve finishes the job, so nested powers each remove one constant
        // exponent.
        val c = exponent as? ExprConst ?: throw Exception("Power with a variable exponent cannot be solved!")
        return base.simpleSolve(a.power(1 / c.value))
    }

    override fun equals(other: Any?): Boolean =
        other is ExprPow && hash == other.hash && base == other.base && exponent == other.exponent

    override fun hashCode(): Int = hash

    override val childNodes: List<AlgebraExpr>
        get() = listOf(base, exponent)

    override fun substituteNodes(nodes: List<AlgebraExpr>): ExprPow = ExprPow(nodes[0], nodes[1])

    override fun toString(): String = ExprMultiply.powerString(base, exponent)
}
