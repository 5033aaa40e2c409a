/*
 * Represents the sine of one inner expression as a node in the expression tree. It supports a
 * symbolic derivative by the chain rule, simplification of the inner expression, numeric
 * evaluation and substitution, and equality by inner expression.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.number_math.sin

class ExprSin(val value: AlgebraExpr): AlgebraExpr() {

    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>) : AlgebraExpr {
        val vs = value.simplify()
        // Chain rule: d/dx sin(u) = u' * cos(u). The inner expression is simplified once, so the
        // derivative and the cos factor are built from the same simplified form.
        return vs.derivative(varName, sub) * ExprCos(vs)
    }

    override fun simplify() : AlgebraExpr {
        if (this.simplified) {
            return this
        }
        return ExprSin(this.value.simplify())
    }

    override fun arithmetic(
        values: Map<String, Number>,
        sub: Map<String, AlgebraExpr>?,
        subDict: MutableMap<AlgebraExpr, Number>?
    ): Number {
        // A value already cached in subDict for this node wins; otherwise the inner value is
        // evaluated and its sine returned, without storing it in subDict.
        return subDict?.get(this) ?: sin(this.value.arithmetic(values, sub, subDict))
    }

    override fun quickArithmetic(valueList: List<Number>): Number {
        return sin(this.value.quickArithmetic(valueList))
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): ExprSin {
        return ExprSin(this.value.substitute(sub))
    }

    override val variables: Set<String> get() {
        return this.value.variables
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ExprSin) {
            return false
        }
        return this.value == other.value
    }

    override fun hashCode(): Int {
        // The hash equals the inner expression's hash, so sin(x) and x collide, but equals still
        // tells them apart by type.
        return this.value.hashCode()
    }

    override fun toString(): String {
        return "sin(${this.value})"
    }

    override fun simpleSolve(a: Number): Number {
        throw Exception("")
    }

    override val childNodes: List<AlgebraExpr> get() {
        return listOf(value)
    }

    override fun substituteNodes(nodes: List<AlgebraExpr>): ExprSin {
        // Only the first node is used, and the rebuilt node stays an ExprSin.
        return ExprSin(nodes[0])
    }
}
