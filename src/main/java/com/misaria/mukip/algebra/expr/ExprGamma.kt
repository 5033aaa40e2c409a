/*
 * Models the gamma function of one subexpression as a tree node. Numeric evaluation passes the
 * child's value to the imported gamma routine. Simplify and substitute rebuild the node around the
 * transformed child. Differentiation only gives a result when the argument does not depend on the
 * variable.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.number_math.gamma

class ExprGamma(val x: AlgebraExpr) : AlgebraExpr() {

    // Note: We do not currently support derivation in Gamma

    override val childNodes: List<AlgebraExpr> get() = listOf(x)
    override fun substituteNodes(nodes: List<AlgebraExpr>) = ExprGamma(nodes[0])

    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr {
        // The check uses the argument's variable set, so gamma(3) or gamma(y) differentiated by x
        // gives zero and does not throw.
        if (x.variables.contains(varName)) {
            throw Exception("Derivation is not currently supported for Gamma function!")
        } else {
            return ExprConst.EZERO
        }
    }

    override fun simplify(): AlgebraExpr {
        if (this.simplified) {
            return this
        }

        return ExprGamma(x.simplify())
    }

    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number {
        // The cache check in subDict happens before the child is evaluated, so a hit skips the
        // whole subtree.
        subDict?.get(this)?.let { return it }
        return gamma(x.arithmetic(values, sub, subDict))
    }

    override fun quickArithmetic(valueList: List<Number>): Number {
        return gamma(x.quickArithmetic(valueList))
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): ExprGamma =
        ExprGamma(x.substitute(sub))

    override val variables: Set<String>
        get() = x.variables

    override fun equals(other: Any?) = if (other !is ExprGamma) false else this.x == other.x

    /**
     * This hash equals the hash of the argument alone, the same as ExprCos, so cos(x) and gamma(x)
     * share a hash and only equals tells them apart.
     */
    override fun hashCode() = x.hashCode()

    override fun toString() = "gamma($x)"

    override fun simpleSolve(a: Number): Number {
        throw Exception("")
    }
}
