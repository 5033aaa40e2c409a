/*
 * Represents the maximum of several child expressions. simplify folds all constant arguments into
 * one largest constant. derivative builds a piecewise expression: for arguments a, b, c it gives
 * pieces (a - max(b, c)) -> a' and (b - max(c)) -> b', with c' as the fallback. Numeric evaluation
 * compares every argument as a BigDecimal and returns the largest.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import java.math.BigDecimal

class ExprMax(val expr: Iterable<AlgebraExpr>): AlgebraExpr() {

    // The derivative of the argument that is the maximum: argument i is taken when it exceeds the
    // max of those after it.
    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>) = expr.toList().let { l ->
        ExprPiecewise(List(l.size - 1) { i -> (l[i] - ExprMax(l.drop(i + 1))) to l[i].derivative(varName, sub) }, l.last().derivative(varName, sub))
    }

    override fun simplify(): AlgebraExpr {
        if (simplified) return this
        // Arguments are simplified first so constants produced by simplification are also folded.
        var se = expr.map { it.simplify() }.toMutableList()
        val sec = se.filter { it is ExprConst }.map { (it as ExprConst).value }
        se = se.filter { it !is ExprConst }.toMutableList()

        // constants collapse into their single largest value
        if (se.isEmpty()) return ExprConst(sec.maxBy { it.nToBigDecimal() })
        // Non-constant arguments keep their order, with the largest constant put first, e.g.
        // max(2, x, 5) becomes max(5, x), while max(2, 5) becomes 5 above.
        if (sec.isNotEmpty()) se.add(0, ExprConst(sec.maxBy { it.nToBigDecimal() }))
        return ExprMax(se)
    }

    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number {
        subDict?.let {
            it[this]?.let { l ->
                return l
            }
        }

        // Values are converted to BigDecimal so mixed Number types compare by value; an empty
        // argument list makes maxBy throw.
        return expr.map { it.arithmetic(values, sub, subDict).nToBigDecimal() }.maxBy { it }
    }

    /**
     * Same selection as arithmetic, but it takes positional variable values and does no cache
     * lookup.
     */
    override fun quickArithmetic(valueList: List<Number>): BigDecimal {
        return expr.map { it.quickArithmetic(valueList).nToBigDecimal() }.maxBy { it }
    }

    override fun substitute(sub: Map<String, AlgebraExpr>) = ExprMax(expr.map { it.substitute(sub) })

    override val variables: Set<String> get() {
        return expr.map { it.variables }.flatten().toSet()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ExprMax) return false
        return expr == other.expr
    }

    override fun hashCode() = expr.hashCode()

    override fun toString() = "max(${expr.joinToString(", ")})"

    /**
     * Always throws, so any solve path that reaches a max node fails here.
     */
    override fun simpleSolve(a: Number): Nothing {
        throw Exception("Max function cannot be solved!")
    }

    override val childNodes get() = expr.toList()

    override fun substituteNodes(nodes: List<AlgebraExpr>) = ExprMax(nodes)
}
