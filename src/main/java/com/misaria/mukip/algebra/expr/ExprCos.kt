/*
 * Models the cosine of one subexpression as a node in the algebra expression tree. Evaluation
 * first evaluates the child and then applies the numeric cos. Simplify and substitute return a new
 * node built around the transformed child. Differentiation uses the chain rule with a sine node.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.number_math.cos

class ExprCos(val value: AlgebraExpr) : AlgebraExpr() {

    override val childNodes: List<AlgebraExpr> get() = listOf(value)
    override fun substituteNodes(nodes: List<AlgebraExpr>) = ExprCos(nodes[0])

    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr {

        // The child is simplified once so that both the inner derivative and the sine factor work
        // on that same simplified form.
        val vs = value.simplify()

        // Chain rule: d/dx cos(u) = -(du/dx)·sin(u).
        return -(vs.derivative(varName, sub)) * ExprSin(vs)
    }

    override fun simplify(): AlgebraExpr {
        if (this.simplified) {
            return this
        }

        return ExprCos(
            value.simplify()
        )
    }

    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number {
        // A value already cached in subDict for an equal node is returned before any evaluation is
        // done.
        subDict?.get(this)?.let { return it }
        return cos(value.arithmetic(values, sub, subDict))
    }

    override fun quickArithmetic(valueList: List<Number>): Number {
        return cos(value.quickArithmetic(valueList))
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): ExprCos =
        ExprCos(value.substitute(sub))

    override val variables: Set<String>
        get() = value.variables

    /**
     * Equality and hashCode depend only on the argument, which keeps cache lookups by structure
     * consistent.
     */
    override fun equals(other: Any?) = if (other !is ExprCos) false else this.value == other.value

    override fun hashCode() = value.hashCode()

    override fun toString() = "cos($value)"

    override fun simpleSolve(a: Number): Number {
        throw Exception("")
    }
}
