package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.expr.ExprConst.Companion.EE
import com.misaria.mukip.algebra.expr.ExprConst.Companion.ENegONE
import com.misaria.mukip.algebra.expr.ExprConst.Companion.EONE
import com.misaria.mukip.algebra.expr.ExprConst.Companion.EZERO
import com.misaria.mukip.algebra.number_math.div
import com.misaria.mukip.algebra.number_math.equalTo
import com.misaria.mukip.algebra.number_math.minus
import com.misaria.mukip.algebra.number_math.power
import com.misaria.mukip.algebra.number_math.times

/**
 * Product of factors, each a base (first) raised to an exponent (second). An empty product is 1.
 */
class ExprMultiply(val expr: List<Pair<AlgebraExpr, AlgebraExpr>>) : AlgebraExpr() {

    constructor(expr: Array<AlgebraExpr>) : this(expr.map { it to EONE })

    constructor(a: AlgebraExpr, b: AlgebraExpr) : this(listOf(a to EONE, b to EONE))

    constructor(factors: Iterable<AlgebraExpr>) : this(factors.map { it to EONE })

    private val hash by lazy(LazyThreadSafetyMode.PUBLICATION) { expr.hashCode() }

    override val order: Int
        get() = 2

    /**
     * Product rule: each factor's derivative times all the other factors, summed.
     */
    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr {
        // For example, d(x * y)/dx gives y * 1, left unsimplified.
        val terms = expr.indices.mapNotNull { i ->
            val d = powerDerivative(expr[i].first, expr[i].second, varName, sub)
            // Factors whose derivative is zero contribute no term; if every factor's derivative is
            // zero, the result is EZERO.
            if (d == EZERO) null
            else ExprMultiply(expr.filterIndexed { j, _ -> j != i } + (d to EONE))
        }
        return if (terms.isEmpty()) EZERO else ExprAdd.exprAdd(terms)
    }

    /**
     * Flattens nested products, gathers equal bases by adding their exponents, folds the
     * constants into one leading factor and orders the other factors by their text, so equal
     * products come out equal; a zero factor gives EZERO.
     */
    override fun simplify(): AlgebraExpr {
        if (simplified) return this
        var constant: Number = 1
        val exponents = LinkedHashMap<AlgebraExpr, MutableList<AlgebraExpr>>()
        fun collect(base: AlgebraExpr, exponent: AlgebraExpr) {
            // A zero exponent drops the factor as 1, including a zero base.
            val e = exponent.simplify()
            if (e == EZERO) return
            // n is set only for an Int constant exponent; fractional exponents are never folded
            // into the constant.
            val n = (e as? ExprConst)?.value as? Int
            when (val b = base.simplify()) {
                EONE -> {}
                is ExprConst -> if (n != null) constant = constant * intPower(b.value, n)
                    else exponents.getOrPut(b) { mutableListOf() } += e
                // x^p is gathered under x, so x^2 * x gives x^3
                is ExprVar -> exponents.getOrPut(if (b.power == 1) b else ExprVar(b.name)) { mutableListOf() } +=
                    if (e is ExprConst) ExprConst(b.power * e.value) else if (b.power == 1) e else ExprConst(b.power) * e
                is ExprMultiply -> if (e == EONE) b.expr.forEach { (fb, fe) -> collect(fb, fe) }
                    else if (n != null) b.expr.forEach { (fb, fe) -> collect(fb, fe * e) }
                    else exponents.getOrPut(b) { mutableListOf() } += e
                is ExprPow -> if (e == EONE) collect(b.base, b.exponent)
                    else if (n != null) collect(b.base, b.exponent * e)
                    else exponents.getOrPut(b) { mutableListOf() } += e
                else -> exponents.getOrPut(b) { mutableListOf() } += e
            }
        }
        expr.forEach { (b, e) -> collect(b, e) }
        val factors = ArrayList<Pair<AlgebraExpr, AlgebraExpr>>(exponents.size + 1)
        exponents.forEach { (b, es) ->
            val e = (if (es.size == 1) es[0] else ExprAdd(es.map { it to true })).simplify()
            when {
                e == EZERO -> {}
                b is ExprConst && e is ExprConst && e.value is Int -> constant = constant * intPower(b.value, e.value)
                // A variable with a constant total exponent becomes a single ExprVar carrying that
                // power.
                b is ExprVar && e is ExprConst -> factors += ExprVar(b.name, e.value).simplify() to EONE
                else -> factors += b to e
            }
        }
        // A zero constant makes the whole product EZERO, whatever the other factors are.
        if (constant.equalTo(0)) return EZERO
        // Ordering by text makes x * y and y * x simplify to equal products.
        factors.sortWith(compareBy({ it.first.toString() }, { it.second.toString() }))
        // A constant of 1 is left out unless no factors remain.
        if (!constant.equalTo(1) || factors.isEmpty()) factors.add(0, ExprConst(constant) to EONE)
        return ofFactors(factors)
    }

    /**
     * Multiplies out factors that are sums, or sums raised to a non-negative integer power, e.g.
     * 2 * (x + 1)^2 gives 2 * x * x + 2 * x * 1 + 2 * 1 * x + 2 * 1 * 1.
     */
    override fun expand(): AlgebraExpr {
        // each product term as its factors and its sign
        var terms = listOf(emptyList<Pair<AlgebraExpr, AlgebraExpr>>() to true)
        var hasSum = false
        expr.forEach { (b, e) ->
            val eb = b.expand()
            // Only non-negative integer powers of sums are multiplied out.
            val n = ((e as? ExprConst)?.value as? Int)?.takeIf { it >= 0 }
            val sum = if (n == null) null else eb as? ExprAdd
            if (sum == null) {
                terms = terms.map { (f, s) -> (f + (eb to e)) to s }
            } else {
                hasSum = true
                // n = 0 leaves the terms unchanged, as x^0 = 1. The number of terms multiplies by
                // the size of the sum each time, e.g. (a + b)^10 gives 1024.
                repeat(n!!) {
                    // A product term is positive when its sign matches the picked term's sign, so
                    // minus times minus is plus.
                    terms = terms.flatMap { (f, s) -> sum.expr.map { (t, ts) -> (f + (t to EONE)) to (s == ts) } }
                }
            }
        }
        // Without any sum, the single term is the whole product.
        return if (hasSum) ExprAdd(terms.map { (f, s) -> ExprMultiply(f) to s })
        else ExprMultiply(terms[0].first)
    }

    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number {
        subDict?.get(this)?.let { return it }
        var product: Number = 1
        expr.forEach { (b, e) ->
            val bv = b.arithmetic(values, sub, subDict)
            // An exponent of 1 skips the power computation.
            product = product * (if (e == EONE) bv else powerValue(b, bv, e.arithmetic(values, sub, subDict)))
        }
        subDict?.set(this, product)
        return product
    }

    override fun quickArithmetic(valueList: List<Number>): Number {
        var product: Number = 1
        expr.forEach { (b, e) ->
            val bv = b.quickArithmetic(valueList)
            product = product * (if (e == EONE) bv else powerValue(b, bv, e.quickArithmetic(valueList)))
        }
        return product
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): ExprMultiply =
        ExprMultiply(expr.map { (b, e) -> b.substitute(sub) to e.substitute(sub) })

    override val variables: Set<String>
        get() = expr.flatMapTo(mutableSetOf()) { it.first.variables + it.second.variables }

    override fun simpleSolve(a: Number): Nothing {
        throw Exception("Product cannot be solved!")
    }

    override fun equals(other: Any?): Boolean = other is ExprMultiply && hash == other.hash && expr == other.expr

    override fun hashCode(): Int = hash

    /**
     * Base and exponent of each factor in turn: b0, e0, b1, e1, ...
     */
    override val childNodes: List<AlgebraExpr>
        get() = expr.flatMap { it.toList() }

    /**
     * nodes must follow the childNodes order (base, exponent, and so on). An odd count throws.
     */
    override fun substituteNodes(nodes: List<AlgebraExpr>): ExprMultiply = ExprMultiply(nodes.chunked(2) { it[0] to it[1] })

    /**
     * Factors joined with *; a leading (-1)^1 is written as a minus sign.
     */
    override fun toString(): String {
        if (expr.isEmpty()) return "1"
        // Only a leading -1 with exponent 1 that is followed by another factor prints as a minus,
        // so a simplified -x reads -x.
        val neg = expr.size > 1 && expr[0] == (ENegONE to EONE)
        return (if (neg) "-" else "") + (if (neg) expr.subList(1, expr.size) else expr).joinToString(" * ") { (b, e) ->
            if (e == EONE) bracket(b, 2) else powerString(b, e)
        }
    }

    companion object {
        /**
         * The simplified form of a list of factors: 1 when empty, a lone base or power, or a
         * product marked simplified.
         */
        internal fun ofFactors(factors: List<Pair<AlgebraExpr, AlgebraExpr>>): AlgebraExpr = when {
            factors.isEmpty() -> EONE
            factors.size == 1 && factors[0].second == EONE -> factors[0].first
            // A single factor with an exponent other than 1 becomes an ExprPow.
            factors.size == 1 -> ExprPow(factors[0].first, factors[0].second)
            else -> ExprMultiply(factors)
        }.also { it.simplified = true }

        // b^n for an integer n, exact for Int and Fraction bases
        private fun intPower(b: Number, n: Int): Number = if (n >= 0) b.power(n) else 1 / b.power(-n)

        internal fun powerString(b: AlgebraExpr, e: AlgebraExpr): String =
            if (b == EE) "exp($e)" else "${bracket(b, 1)}^${bracket(e, 1)}"

        /**
         * b^e as a value; e^x is taken by exp, at full precision for a BigDecimal x.
         */
        internal fun powerValue(base: AlgebraExpr, b: Number, e: Number): Number = when {
            // A BigDecimal exponent of e is evaluated by exp at decimalScale; other exponent types
            // go through Double.
            base != EE -> b.power(e)
            e is java.math.BigDecimal -> com.misaria.mukip.algebra.big_decimal_math.exp(e)
            else -> kotlin.math.exp(e.toDouble())
        }

        /**
         * d(f^e): e * f^(e-1) * f' for a constant e, otherwise f^e * (e' * ln(f) + e * f' / f).
         */
        internal fun powerDerivative(f: AlgebraExpr, e: AlgebraExpr, varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr {
            val df = f.derivative(varName, sub)
            val de = e.derivative(varName, sub)
            if (de == EZERO) {
                if (df == EZERO) return EZERO
                if (e == EONE) return df
                val ec = e as? ExprConst
                // A constant exponent is lowered by its value, e.g. d(x^3) gives 3 * x^2 * x'.
                return e * ExprPow(f, if (ec != null) ExprConst(ec.value - 1) else e - EONE) * df
            }
            // ln(e) is 1, so the e base drops the ln factor.
            val lnPart = if (f == EE) de else de * ExprLn(f)
            return ExprPow(f, e) * (if (df == EZERO) lnPart else lnPart + e * df / f)
        }
    }
}
