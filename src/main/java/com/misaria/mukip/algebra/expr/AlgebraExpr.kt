/*
 * Defines the abstract base of a symbolic expression tree whose operators build ExprAdd,
 * ExprMultiply and ExprPow nodes. Operands that are already sums or products are flattened into
 * one term list instead of being nested. Subtraction and division are rewritten as adding a
 * negation and multiplying by a power of -1. Subclasses supply evaluation, differentiation,
 * simplification, substitution, equality and hashing, and mark themselves simplified through
 * setSimplified.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.expr.ExprConst.Companion.ENegONE
import com.misaria.mukip.algebra.expr.ExprConst.Companion.EONE
import com.misaria.mukip.algebra.number_math.unaryMinus

abstract class AlgebraExpr(var simplified: Boolean = false) {

    /**
     * A constant has its value negated directly. A product gets ENegONE paired with EONE inserted
     * at the front of a copy of its term list, so the original product is not changed. Any other
     * expression becomes ENegONE times itself.
     */
    operator fun unaryMinus(): AlgebraExpr =
        when (this) {
            is ExprConst -> ExprConst(-value)
            is ExprMultiply -> ExprMultiply(
                expr.toMutableList().also { l ->
                    l.add(0, ENegONE to EONE)
                }
            )
            else -> ENegONE * this
        }

    operator fun unaryPlus(): AlgebraExpr =
        this

    /**
     * Each ExprAdd term is an expression paired with a Boolean, and a non-sum operand enters with
     * true. Sums are concatenated in order, so (a+b)+(c+d) yields one four-term ExprAdd rather
     * than a nested sum.
     */
    operator fun plus(b: AlgebraExpr): ExprAdd =
        if (this is ExprAdd) {
            if (b is ExprAdd)
                ExprAdd(ArrayList<Pair<AlgebraExpr, Boolean>>(this.expr.size + b.expr.size).also { l ->
                    l.addAll(this.expr)
                    l.addAll(b.expr)
                })
            else
                ExprAdd(ArrayList<Pair<AlgebraExpr, Boolean>>(this.expr.size + 1).also { l ->
                    l.addAll(this.expr)
                    l.add(b to true)
                })
        } else {
            if (b is ExprAdd)
                ExprAdd(ArrayList<Pair<AlgebraExpr, Boolean>>(b.expr.size + 1).also { l ->
                    l.add(this to true)
                    l.addAll(b.expr)
                })
            else
                ExprAdd(arrayOf(this, b))
        }

    /**
     * Rewrites a-b as a+(-b), so subtracting ExprConst(3) appends a term holding ExprConst(-3)
     * through unaryMinus.
     */
    operator fun minus(b: AlgebraExpr): ExprAdd =
        this + (-b)

    /**
     * Products flatten the same way as sums, and a non-product operand is added as a term paired
     * with EONE.
     */
    operator fun times(b: AlgebraExpr): ExprMultiply =
        if (this is ExprMultiply) {
            if (b is ExprMultiply)
                ExprMultiply(ArrayList<Pair<AlgebraExpr, AlgebraExpr>>(this.expr.size + b.expr.size).also { l ->
                    l.addAll(this.expr)
                    l.addAll(b.expr)
                })
            else
                ExprMultiply(ArrayList<Pair<AlgebraExpr, AlgebraExpr>>(this.expr.size + 1).also { l ->
                    l.addAll(this.expr)
                    l.add(b to EONE)
                })
        } else {
            if (b is ExprMultiply)
                ExprMultiply(ArrayList<Pair<AlgebraExpr, AlgebraExpr>>(b.expr.size + 1).also { l ->
                    l.add(this to EONE)
                    l.addAll(b.expr)
                })
            else
                ExprMultiply(arrayOf(this, b))
        }

    /**
     * Rewrites a/b as a*(b.pow(ENegONE)). The divisor stays wrapped in one ExprPow and is not
     * merged into the product.
     */
    operator fun div(b: AlgebraExpr): ExprMultiply =
        this * (b.pow(ENegONE))

    // not `^` operator
    fun pow(exponent: AlgebraExpr): ExprPow =
        ExprPow(this, exponent)


    abstract fun derivative(
        varName: String,
        sub: Map<String, AlgebraExpr> = emptyMap()
    ): AlgebraExpr


    /**
     * Read by bracket: a child whose order is at least the given order is printed inside
     * parentheses.
     */
    open val order: Int = 0

    abstract fun simplify(): AlgebraExpr

    open fun expand(): AlgebraExpr = this


    abstract fun arithmetic(
        values: Map<String, Number> = emptyMap(),
        sub: Map<String, AlgebraExpr>? = null,
        subDict: MutableMap<AlgebraExpr, Number>? = null,
    ): Number

    abstract fun quickArithmetic(valueList: List<Number>): Number


    abstract fun substitute(sub: Map<String, AlgebraExpr>): AlgebraExpr

    abstract val variables: Set<String>

    abstract fun simpleSolve(a: Number): Number


    abstract override fun equals(other: Any?): Boolean


    // read-only map that gives 0 for every variable name
    object ZeroMap : Map<String, Int> {
        override fun containsKey(key: String): Boolean =
            true
        override fun containsValue(value: Int): Boolean =
            value == 0
        override fun get(key: String): Int =
            0
        override fun isEmpty(): Boolean =
            false

        /**
         * Entries and keys are empty, so code that iterates this map finds no variables, while
         * lookups through get still return 0.
         */
        override val entries: Set<Map.Entry<String, Int>> =
            emptySet()
        override val keys: Set<String> =
            emptySet()
        override val size =
            -1
        override val values: Collection<Int> =
            listOf(0)
    }

    /**
     * Evaluates the expression through arithmetic with every variable looked up as 0 via ZeroMap.
     */
    fun abs(): Number =
        arithmetic(ZeroMap)

    abstract override fun hashCode(): Int


    abstract val childNodes: List<AlgebraExpr>

    abstract fun substituteNodes(nodes: List<AlgebraExpr>): AlgebraExpr

    open fun contains(b: AlgebraExpr): Boolean =
        this == b


    companion object {
        /**
         * With an order of 2, an expression whose order is 2 prints as "(exp)", while one whose
         * order is 1 prints without parentheses.
         */
        fun bracket(
            exp: AlgebraExpr,
            order: Int,
        ): String =
            if (exp.order >= order) {
                "($exp)"
            } else
                exp.toString()
    }


    protected fun setSimplified() {
        simplified = true
    }


    /**
     * The Number overloads wrap the number in ExprConst and reuse the expression operators, so the
     * same flattening applies.
     */
    operator fun plus(b: Number): ExprAdd =
        this + ExprConst(b)

    operator fun minus(b: Number): ExprAdd =
        this - ExprConst(b)

    operator fun times(b: Number): ExprMultiply =
        this * ExprConst(b)

    operator fun div(b: Number): ExprMultiply =
        this / ExprConst(b)

    fun pow(n: Number): ExprPow =
        ExprPow(this, ExprConst(n))


    /**
     * Simplifies first, so x-x counts as zero only if simplify reduces it to an ExprConst whose
     * value equals 0.
     */
    fun isZero(): Boolean {
        val s = simplify()
        return ((s is ExprConst) && (s.value == 0))
    }

    fun isNotZero(): Boolean =
        !isZero()


    fun ln(): ExprLn =
        ExprLn(this)

}
