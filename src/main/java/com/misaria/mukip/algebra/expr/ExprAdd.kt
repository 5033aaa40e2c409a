package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.expr.ExprConst.Companion.EONE
import com.misaria.mukip.algebra.number_math.equalTo
import com.misaria.mukip.algebra.number_math.minus
import com.misaria.mukip.algebra.number_math.plus
import com.misaria.mukip.algebra.number_math.times
import com.misaria.mukip.algebra.number_math.unaryMinus

/**
 * Sum of terms, each added (true) or subtracted (false). An empty sum is 0.
 */
class ExprAdd(val expr: List<Pair<AlgebraExpr, Boolean>>) : AlgebraExpr() {

    /**
     * Every term is added.
     */
    constructor(expr: Array<AlgebraExpr>) : this(expr.map { it to true })

    /**
     * PUBLICATION lets racing threads compute the hash twice without locking; both get the same
     * value.
     */
    private val hash by lazy(LazyThreadSafetyMode.PUBLICATION) { expr.hashCode() }

    override val order: Int
        get() = 3

    /**
     * The signs carry over unchanged, and the result is not simplified.
     */
    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr =
        ExprAdd(expr.map { (t, s) -> t.derivative(varName, sub) to s })

    /**
     * Flattens nested sums, also those under a constant factor, folds the constants into one and
     * combines terms that differ only in their constant factor, e.g. 2 * x - x + 1 + 3 gives x + 4.
     */
    override fun simplify(): AlgebraExpr {
        // The result is marked simplified, so it is only worked out once.
        if (simplified) return this
        var constant: Number = 0
        // rest of a term -> its summed coefficient, in the order first met
        val coefficients = LinkedHashMap<AlgebraExpr, Number>()
        // adds k * term; a sum met as a term, or as the rest of one, is spread into this sum
        fun collect(term: AlgebraExpr, k: Number) {
            when (term) {
                is ExprConst -> constant = constant + k * term.value
                is ExprAdd -> term.expr.forEach { (t, s) -> collect(t, if (s) k else -k) }
                else -> {
                    val (c, rest) = splitCoefficient(term)
                    // Distributes the coefficient over a sum, so 2 * (x + y) contributes 2 * x and
                    // 2 * y.
                    if (rest is ExprAdd) collect(rest, k * c)
                    else coefficients[rest] = (coefficients[rest] ?: 0) + k * c
                }
            }
        }
        // Each term is simplified before being collected, and a subtracted term counts with factor
        // -1.
        expr.forEach { (t, s) -> collect(t.simplify(), if (s) 1 else -1) }
        val terms = ArrayList<Pair<AlgebraExpr, Boolean>>(coefficients.size + 1)
        coefficients.forEach { (rest, c) ->
            if (!c.equalTo(0)) terms += joinCoefficient(c, rest) to true
        }
        // A zero constant is kept only when nothing else is left, so a fully cancelled sum is 0.
        if (!constant.equalTo(0) || terms.isEmpty()) terms += ExprConst(constant) to true
        // A single remaining term is returned on its own, not wrapped in a sum.
        return (if (terms.size == 1) terms[0].first else ExprAdd(terms)).also { it.simplified = true }
    }

    /**
     * Expands each term; terms that expand to sums are spliced in, so the result is one flat sum.
     */
    override fun expand(): AlgebraExpr {
        val terms = ArrayList<Pair<AlgebraExpr, Boolean>>(expr.size)
        fun add(t: AlgebraExpr, s: Boolean) {
            // A subtracted inner sum flips each of its signs, e.g. a - (b - c) gives a - b + c.
            if (t is ExprAdd) t.expr.forEach { (u, us) -> add(u, us == s) } else terms += t to s
        }
        expr.forEach { (t, s) -> add(t.expand(), s) }
        // The result is flat but not simplified.
        return ExprAdd(terms)
    }

    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Number {
        // subDict caches by structural equality, so equal subtrees are evaluated only once.
        subDict?.get(this)?.let { return it }
        var sum: Number = 0
        expr.forEach { (t, s) ->
            val v = t.arithmetic(values, sub, subDict)
            sum = if (s) sum + v else sum - v
        }
        subDict?.set(this, sum)
        return sum
    }

    override fun quickArithmetic(valueList: List<Number>): Number {
        var sum: Number = 0
        expr.forEach { (t, s) ->
            val v = t.quickArithmetic(valueList)
            sum = if (s) sum + v else sum - v
        }
        return sum
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): ExprAdd = ExprAdd(expr.map { (t, s) -> t.substitute(sub) to s })

    override val variables: Set<String>
        get() = expr.flatMapTo(mutableSetOf()) { it.first.variables }

    override fun simpleSolve(a: Number): Nothing {
        throw Exception("Sum cannot be solved!")
    }

    /**
     * The cached hash gives a cheap reject before the lists are compared.
     */
    override fun equals(other: Any?): Boolean = other is ExprAdd && hash == other.hash && expr == other.expr

    override fun hashCode(): Int = hash

    override val childNodes: List<AlgebraExpr>
        get() = expr.map { it.first }

    override fun substituteNodes(nodes: List<AlgebraExpr>): ExprAdd = ExprAdd(nodes.mapIndexed { i, n -> n to expr[i].second })

    /**
     * Terms are joined with + and -; a term printed with a leading minus is written as a
     * subtraction, so a + (-b) reads a - b.
     */
    override fun toString(): String {
        if (expr.isEmpty()) return "0"
        val sb = StringBuilder()
        expr.forEachIndexed { i, (t, s) ->
            val ts = bracket(t, 3)
            if (i == 0) sb.append(if (s) ts else "-$ts")
            else if (!s) sb.append(" - ").append(ts)
            else if (ts.startsWith("-")) sb.append(" - ").append(ts, 1, ts.length)
            else sb.append(" + ").append(ts)
        }
        return sb.toString()
    }

    companion object {
        fun exprAdd(terms: Iterable<AlgebraExpr>): ExprAdd = ExprAdd(terms.map { it to true })

        /**
         * Splits a simplified term into its constant factor and the rest, e.g. -2 * x * y gives
         * (-2, x * y) and x gives (1, x).
         */
        internal fun splitCoefficient(term: AlgebraExpr): Pair<Number, AlgebraExpr> {
            // Anything that is not a product has coefficient 1.
            if (term !is ExprMultiply) return 1 to term
            val first = term.expr.firstOrNull() ?: return 1 to EONE
            val c = first.first
            // Only a leading constant with exponent 1 counts, which is where ExprMultiply.simplify
            // puts it.
            if (c !is ExprConst || first.second != EONE) return 1 to term
            return c.value to ExprMultiply.ofFactors(term.expr.subList(1, term.expr.size))
        }

        /**
         * The inverse of splitCoefficient: c times rest, in the form ExprMultiply.simplify gives.
         */
        internal fun joinCoefficient(c: Number, rest: AlgebraExpr): AlgebraExpr {
            if (c.equalTo(1)) return rest
            val factors = when {
                rest is ExprMultiply -> rest.expr
                // A simplified power becomes a single factor instead of being nested under the
                // product.
                rest is ExprPow && rest.simplified -> listOf(rest.base to rest.exponent)
                else -> listOf(rest to EONE)
            }
            // The constant goes first, so splitCoefficient can find it again.
            return ExprMultiply(listOf<Pair<AlgebraExpr, AlgebraExpr>>(ExprConst(c) to EONE) + factors).also { it.simplified = true }
        }
    }
}
