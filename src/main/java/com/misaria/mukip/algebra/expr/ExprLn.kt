/*
 * Models the natural logarithm of one child expression in the expression tree. simplify rewrites
 * ln of constants, powered variables and products, derivative applies the chain rule, and
 * arithmetic can cache results per node in subDict, where equal ln nodes share one entry.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.number_math.ln
import com.misaria.mukip.algebra.number_math.power

class ExprLn(val value: AlgebraExpr): AlgebraExpr() {

    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr {
        // Chain rule, d ln(u) = u'/u: the argument is simplified once so numerator and denominator
        // use the same form.
        val vs = value.simplify()
        return (vs.derivative(varName, sub) / vs).simplify()
    }

    override fun simplify(): AlgebraExpr {
        if (simplified) return this
        val sv = value.simplify()
        // A variable with power 1 stays ln(x) and is marked simplified; otherwise the exponent
        // moves out front, e.g. ln(x^3) becomes 3*ln(x).
        return when (sv) {
            is ExprConst -> ExprConst(ln(sv.value))
            is ExprVar -> if (sv.power == 1) ExprLn(sv).apply { setSimplified() } else (ExprConst(sv.power) * ExprLn(ExprVar(sv.name))).simplify()
            // ln of a product of powers becomes a sum of weighted logarithms
            is ExprMultiply -> ExprAdd(
                sv.expr.map { Pair(
                    it.second * ExprLn(it.first),
                    true
                ) }
            ).simplify()
            else -> ExprLn(sv).apply { setSimplified() }
        }
    }

    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number {
        subDict?.let {
            it[this]?.let { l ->
                return l
            }
        }

        val number = ln(value.arithmetic(values, sub))
        // The result is stored under this node so later equal ln nodes are answered from the
        // cache.
        subDict?.set(this, number)
        return number
    }

    override fun quickArithmetic(valueList: List<Number>) = ln(value.quickArithmetic(valueList))

    override fun substitute(sub: Map<String, AlgebraExpr>) = ExprLn(value.substitute(sub))

    override val variables get() = value.variables

    override fun equals(other: Any?): Boolean {
        if (other !is ExprLn) return false
        return value == other.value
    }

    override fun hashCode() = value.hashCode()

    override fun toString() = "ln($value)"

    override fun simpleSolve(a: Number): Number {
        // Solving ln(u) = a gives u = e^a, which is passed on to the argument.
        return value.simpleSolve(power(Math.E,a))
    }

    override val childNodes get() = listOf(value)

    override fun substituteNodes(nodes: List<AlgebraExpr>) = ExprLn(nodes[0])
}
