/*
 * Models the two-argument incomplete gamma function, built from a parameter expression a and a
 * bound expression x. Evaluation computes both children and then passes them, in that order, to
 * the imported incompleteGamma routine. Simplify and substitute rebuild the node from the
 * transformed children. The variable set is the union of both children's sets. Differentiation
 * returns zero only when neither child contains the variable.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.number_math.incompleteGamma

class ExprIncompleteGamma(val a: AlgebraExpr, val x: AlgebraExpr) : AlgebraExpr() {

    // Note: We do not currently support derivation in IncompleteGamma

    override val childNodes: List<AlgebraExpr> get() = listOf(a, x)
    override fun substituteNodes(nodes: List<AlgebraExpr>) = ExprIncompleteGamma(nodes[0], nodes[1])

    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr {
        // If either argument depends on varName the call throws; a zero result needs both checks
        // to pass.
        if (a.variables.contains(varName)) {
            throw Exception("Derivation is not currently supported for Gamma function!")
        }

        return if (x.variables.contains(varName)) {
            throw Exception("Derivation is not currently supported for Gamma function!")
        } else {
            ExprConst.EZERO
        }
    }

    override fun simplify(): AlgebraExpr {
        if (this.simplified) {
            return this
        }

        return ExprIncompleteGamma(a.simplify(), x.simplify())
    }


    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number {
        subDict?.get(this)?.let { return it }
        // Both children receive the same values, sub and cache, and a is evaluated before x.
        return incompleteGamma(a.arithmetic(values, sub, subDict), x.arithmetic(values, sub, subDict))
    }

    override fun quickArithmetic(valueList: List<Number>): Number {
        return incompleteGamma(a.quickArithmetic(valueList), x.quickArithmetic(valueList))
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): ExprIncompleteGamma =
        ExprIncompleteGamma(a.substitute(sub), x.substitute(sub))

    override val variables: Set<String>
        get() = mutableSetOf<String>().apply { addAll(a.variables); addAll(x.variables) }

    override fun equals(other: Any?) = if (other !is ExprIncompleteGamma) false else this.a == other.a && this.x == other.x

    /**
     * The 31 multiplier makes argument order count, so swapping a and x usually changes the hash,
     * in line with equals, which compares them position by position.
     */
    override fun hashCode() = a.hashCode() * 31 + x.hashCode()

    /**
     * Printed with two arguments, which separates it from ExprGamma's one-argument gamma(x).
     */
    override fun toString() = "gamma($a, $x)"

    /**
     * Within this method the parameter a hides the property a.
     */
    override fun simpleSolve(a: Number): Number {
        throw Exception("")
    }
}
