/*
 * Models a conditional expression: an ordered list of (condition, value) pairs plus a fallback,
 * where the first condition that evaluates to more than 0 picks its value. Evaluation,
 * simplification, substitution and differentiation all keep this first-match order.
 * Differentiation acts on the branches only and leaves the conditions as they are. The companion
 * builds min expressions and linear and cubic interpolants over nodes sorted by x. Each
 * interpolant is a chain of "x_i - v > 0" conditions, so reaching case i implies v >= x_{i-1},
 * with constants below the first node and from the last node on.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.nAddAllR
import com.misaria.mukip.algebra.nAddR
import com.misaria.mukip.algebra.big_algebra.BDBandMatrix
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.big_decimal_math.sDiv
import com.misaria.mukip.algebra.big_decimal_math.sTimes
import com.misaria.mukip.algebra.number_math.compareTo
import com.misaria.mukip.algebra.number_math.div
import com.misaria.mukip.algebra.number_math.minus
import com.misaria.mukip.algebra.number_math.times
import java.math.BigDecimal

/**
 * Case order is part of the value: when several conditions are > 0, only the earliest counts, so
 * reordering cases can change the result.
 */
class ExprPiecewise(
    val cases: List<Pair<AlgebraExpr, AlgebraExpr>>,
    val default: AlgebraExpr
) : AlgebraExpr() {
    /**
     * Conditions are copied unchanged and only the branches and the default are differentiated.
     * The result keeps the same boundaries and has no term for jumps across them.
     */
    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr {
        return ExprPiecewise(cases.map { (c, a) -> c to a.derivative(varName, sub) }, default.derivative(varName, sub))
    }

    override fun simplify(): AlgebraExpr {
        if(simplified)return this
        var fired: AlgebraExpr? = null
        val sCases = cases.mapNotNull { (condition, expr) ->
            if (fired != null) return@mapNotNull null
            val c = condition.simplify()
            // A constant condition that is <= 0 can never fire, so its case is dropped. One that
            // is > 0 always fires: its value takes the default's place behind the non-constant
            // cases kept before it, and the remaining cases are dropped.
            if(c is ExprConst) {
                if (c.value > 0) fired = expr
                null
            } else c to expr.simplify()
        }
        // No non-constant condition is left, so only the fired case or the default can be reached.
        if(sCases.isEmpty())return (fired ?: default).simplify()
        // Marking the result as simplified lets a later simplify() call return it at once through
        // the check at the top.
        return ExprPiecewise(sCases.map { (c, e) -> c to e.simplify() }, (fired ?: default).simplify()).also {
            it.setSimplified()
        }
    }

    override fun arithmetic(
        values: Map<String, Number>,
        sub: Map<String, AlgebraExpr>?,
        subDict: MutableMap<AlgebraExpr, Number>?
    ): Number {
        // Results are memoised in subDict under this node, so a hit skips every condition. Storing
        // happens on both return paths below so that both leave an entry.
        subDict?.get(this)?.let { return it }
        cases.forEach {
            // Conditions are evaluated in order and evaluation stops at the first one > 0. Later
            // conditions and branches are never evaluated; a condition of exactly 0 counts as
            // false.
            if(it.first.arithmetic(values, sub, subDict) > 0){
                return it.second.arithmetic(values, sub, subDict).also { r ->
                    subDict?.put(this, r)
                }
            }
        }
        return default.arithmetic(values, sub, subDict).also { r ->
            subDict?.put(this, r)
        }
    }

    /**
     * Applies the same first-match rule as arithmetic, but without the cache.
     */
    override fun quickArithmetic(valueList: List<Number>): Number {
        cases.forEach {
            if(it.first.quickArithmetic(valueList) > 0) return it.second.quickArithmetic(valueList)
        }
        return default.quickArithmetic(valueList)
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): AlgebraExpr {
        return ExprPiecewise(cases.map { (c, a) -> c.substitute(sub) to a.substitute(sub) }, default.substitute(sub))
    }

    /**
     * Condition variables are included too, since a variable that only steers a condition still
     * changes the value.
     */
    override val variables: Set<String> get() {
        val vars = mutableSetOf<String>()
        cases.forEach { (c, e) ->
            vars.addAll(c.variables)
            vars.addAll(e.variables)
        }
        vars.addAll(default.variables)
        return vars
    }

    /**
     * Always throws, so callers that solve expressions cannot invert a piecewise node.
     */
    override fun simpleSolve(a: Number): Nothing {
        throw Exception("Piecewise function cannot be solved!")
    }

    /**
     * Equality is structural: same case count, same default and pairwise-equal cases in the same
     * order. The same function with its cases in another order is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if(other !is ExprPiecewise)return false
        if(other.cases.size != cases.size)return false
        if(other.default != default) return false
        cases.zip(other.cases) { a, b ->
            if(a.first != b.first) return false
            if(a.second != b.second) return false
        }
        return true
    }

    /**
     * Mixes condition, branch and then default with factor 31 in the order that equals compares,
     * so equal objects hash alike. With no cases the hash is just default.hashCode().
     */
    override fun hashCode(): Int {
        var hash = 0
        cases.forEach { (c, e) ->
            hash *=31
            hash += c.hashCode()
            hash *= 31
            hash += e.hashCode()
        }
        hash *=31
        hash += default.hashCode()
        return hash
    }

    /**
     * Each case prints as if(cond > 0){value}, written back to back with no separator, followed by
     * else{default}.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        cases.forEach { (c, e) ->
            sb.append("if($c > 0){$e}")
        }
        sb.append("else{$default}")
        return sb.toString()
    }

    override val childNodes: List<AlgebraExpr> get() = nAddR(nAddAllR(cases.map { it.first }, cases.map { it.second }), default)

    /**
     * Reads the nodes as all conditions, then all branches, then the default. For 2k+1 nodes, t =
     * k. Example: 2 cases give 5 nodes, with conditions at 0 and 1, branches at 2 and 3 and the
     * default at 4.
     */
    override fun substituteNodes(nodes: List<AlgebraExpr>): ExprPiecewise {
        val t = nodes.size / 2
        return ExprPiecewise(
            List(t) { i ->
                nodes[i] to nodes[i + nodes.size / 2]
            },
            nodes.last()
        )
    }

    companion object{
        fun maxExpr(a1: AlgebraExpr, a2: AlgebraExpr): AlgebraExpr = ExprMax(listOf(a1, a2))

        fun maxExpr(a1: AlgebraExpr, a2: AlgebraExpr, a3: AlgebraExpr): ExprMax = ExprMax(listOf(a1, a2, a3))

        /**
         * Constant operands fold to the smaller value. Otherwise a1 - a2 > 0 means a1 is larger,
         * so a2 is chosen; on a tie the default a1 is chosen, of the same value.
         */
        fun minExpr(a1: AlgebraExpr, a2: AlgebraExpr): AlgebraExpr = if(a1 is ExprConst && a2 is ExprConst){
            if(a1.value < a2.value) a1 else a2
        } else {
            ExprPiecewise(listOf((a1 - a2) to a2), a1)
        }

        /**
         * Builds a linear interpolant. For v < x0 the value is y0. For i >= 1, case i covers
         * x_{i-1} <= v < x_i with the line through nodes i-1 and i. The default y_last covers v >=
         * the last x.
         */
        fun splineExpr(varName: String, vararg nodes: Pair<Number, Number>): AlgebraExpr{
            if(nodes.isEmpty()) throw Exception("No nodes found for spline construction!")
            if(nodes.size == 1)return (ExprConst(nodes.first().second))
            // Sorting makes the x_i - v conditions ascend, which the first-match rule relies on to
            // pick the right segment.
            val sorted = nodes.sortedBy { it.first.toDouble() }
            val ev = ExprVar(varName)
            return ExprPiecewise(List(nodes.size){ i ->
                if(i == 0){
                    (ExprConst(sorted.first().first).simplify() - ev) to ExprConst(sorted.first().second)
                }else{
                    // The slope is (y2-y1)/(x2-x1) and the intercept is (x2*y1 - x1*y2)/(x2-x1),
                    // so the line meets both nodes. Example: (0,0) and (2,4) give slope 2 and
                    // intercept 0, i.e. 2v.
                    val p1 = sorted[i-1]
                    val p2 = sorted[i]
                    (ExprConst(sorted[i].first) - ev).simplify() to (ExprConst((p2.second - p1.second) /(p2.first - p1.first)) * ev + ExprConst(( p2.first * p1.second - p1.first * p2.second) /(p2.first - p1.first))).simplify()
                }
            }, ExprConst(sorted.last().second))
        }

        fun cubicSplineExpr(varName: String, vararg nodes: Pair<Number, Number>): AlgebraExpr{
            if(nodes.isEmpty()) throw Exception("No nodes found for spline construction!")
            if(nodes.size == 1)return (ExprConst(nodes.first().second))
            val sorted = nodes.sortedBy { it.first.toDouble() }
            val n = sorted.size - 1
            val ev = ExprVar(varName)
            // h[i] is the width and s[i] the slope of segment i, for n = nodes - 1 segments.
            // Segment i is written as y_i + b*m + c*m^2 + d*m^3 with m = v - x_i.
            val h = BDVector(n) { i ->
                nToBigDecimal(sorted[i+1].first - sorted[i].first)
            }
            val s = BDVector(n){ i ->
                sDiv(nToBigDecimal(sorted[i+1].second - sorted[i].second), h[i])
            }
            val three = BigDecimal(3)
            return ExprPiecewise(when(n){
                // With one segment, b = 0 and the cubic 3(s/h)m^2 - 2(s/h^2)m^3 rises by s*h to
                // y1. Its derivative 6(s/h)m - 6(s/h^2)m^2 is zero at both nodes. Example: (0,0)
                // and (1,1) give 3m^2 - 2m^3, which is 0.5 at m = 0.5.
                1 ->  {
                    val m1 = (ev - ExprConst(sorted[0].first)).simplify()
                    listOf(
                        (ExprConst(sorted.first().first).simplify() - ev)
                                to ExprConst(sorted.first().second),
                        (ExprConst(sorted[1].first) - ev).simplify() to (
                                ExprConst(sorted[0].second)
                                        + (ExprConst(3 * s[0] / h[0]) * m1 * m1).expand()
                                        + (ExprConst(-2 * s[0] / h[0] / h[0]) * m1 * m1 * m1).expand()
                                ).simplify()
                    )
                }
                2 -> {
                    // The first segment has no linear term, so its slope at x0 is 0. From c0's
                    // formula, c0*h0^2 + d0*h0^3 = s0*h0, so it reaches y1. Its slope there, 2c0h0
                    // + 3d0h0^2 = (c0+c1)h0, equals b1, and its second derivative 2c0 + 6d0h0 =
                    // 2c1 matches segment two.
                    val c1 = sTimes(sDiv(s[1] - s[0], h[0] + h[1]), three)
                    val c0 = sDiv(sDiv(sTimes(s[0], three), h[0]) - c1, BigDecimal(2))
                    val b1 = sTimes(c0 + c1, h[0])
                    val d0 = sDiv(sDiv(c1 - c0, h[0]), three)
                    val d1 = -sDiv(sDiv(sDiv(sTimes(c1, h[1]) + s[1], h[1]), h[1]), BigDecimal(2))
                    val m1 = (ev - ExprConst(sorted[0].first)).simplify()
                    val m2 = (ev - ExprConst(sorted[1].first)).simplify()
                    listOf(
                        (ExprConst(sorted.first().first).simplify() - ev)
                                to ExprConst(sorted.first().second),
                        (ExprConst(sorted[1].first) - ev).simplify() to (
                                ExprConst(sorted[0].second)
                                        + (ExprConst(c0) * m1 * m1).expand()
                                        + (ExprConst(d0) * m1 * m1 * m1).expand()
                                ).simplify(),
                        (ExprConst(sorted[2].first) - ev).simplify() to(
                                ExprConst(sorted[1].second)
                                + (ExprConst(b1) * m2).expand()
                                + (ExprConst(c1) * m2 * m2).expand()
                                + (ExprConst(d1) * m2 * m2 * m2).expand()
                                ).simplify()

                    )
                }
                else -> {
                    // The three vectors, of lengths n-1, n and n-1, fill the bands keyed -1, 0 and
                    // 1. Only the first and last rows differ from the interior pattern h,
                    // 2(h_{i-1}+h_i), h.
                    val A = BDBandMatrix(n, mapOf(-1 to (0 to BDVector(n - 1) {
                        if (it == n - 2) sTimes(h[n - 2], BigDecimal(2)) else h[it]
                    }), 0 to (0 to BDVector(n) {
                        when (it) {
                            0 -> h[0] + h[0]
                            n - 1 -> sTimes(h[n - 2], BigDecimal(4)) + sTimes(h[n - 1], three)
                            else -> sTimes(h[it - 1] + h[it], BigDecimal(2))
                        }
                    }), 1 to (1 to BDVector(n - 1) {
                        h[it]
                    })), emptyMap())
                    // Right-hand side, row for row with A: 3*s[0] first, 3*(s[i]-s[i-1]) inside,
                    // and 9*s[n-1] - 6*s[n-2] last.
                    val y = BDVector(n) {
                        when (it) {
                            0 -> sTimes(s[0], three)
                            n - 1 -> sTimes(s[n - 1], BigDecimal(9)) - sTimes(s[n - 2], BigDecimal(6))
                            else -> sTimes(s[it] - s[it - 1], three)
                        }
                    }
                    // c[i] is the quadratic coefficient of segment i.
                    val c = A.solve(y)
                    val d = BDVector(n) {
                        when (it) {
                            0 -> BigDecimal.ZERO
                            // Together with b[n-1], this makes the last segment end at y_n with
                            // zero slope, whatever c[n-1] is: y + bh + ch^2 + dh^3 = y + s*h, and
                            // b + 2ch + 3dh^2 = 0.
                            n - 1 -> -sDiv(sDiv(sDiv(s[n - 1], h[n - 1]) + c[n - 1], h[n - 1]), BigDecimal(2))
                            else -> sDiv(sDiv(c[it + 1] - c[it], h[it]), three)
                        }
                    }
                    val b = BDVector(n) {
                        when (it) {
                            // b[0] = 0 gives the first segment zero slope at x0.
                            0 -> BigDecimal.ZERO
                            n - 1 -> sDiv(sTimes(s[n - 1], three) - sTimes(c[n - 1], h[n - 1]), BigDecimal(2))
                            else -> s[it] - sDiv(sTimes(h[it], sTimes(c[it], BigDecimal(2)) + c[it + 1]), three)
                        }
                    }
                    // d[0] needs b[1], so it is set only once b exists, replacing the zero given
                    // to it above.
                    d[0] = sDiv(sDiv(b[1] - s[0] - s[0], h[0]), h[0])
                    // Builds n+1 cases: case 0 for v < x0, then case i for x_{i-1} <= v < x_i.
                    // Values v >= x_n fall through to the default y_n.
                    List(n + 1) { i ->
                        if (i == 0) {
                            (ExprConst(sorted.first().first).simplify() - ev)
                                .let { it to ExprConst(sorted.first().second) }
                        } else {
                            val m = (ev - ExprConst(sorted[i - 1].first)).simplify()
                            (ExprConst(sorted[i].first) - ev).simplify() to (
                                    ExprConst(sorted[i-1].second)
                                            .plus((b[i-1] * m).expand())
                                            .plus((c[i-1] * m.pow(2)).expand())
                                            .plus((d[i-1] * m.pow(3)).expand())
                                            .simplify()
                                    )
                        }
                    }
                }
            }, ExprConst(sorted.last().second))
        }
    }
}
