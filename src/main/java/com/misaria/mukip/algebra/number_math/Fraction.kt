/*
 * Exact rational numbers over Int, kept in lowest terms with the sign on the numerator and a
 * positive denominator. Every operator returns a new Fraction through the constructor, which
 * reduces by the companion gcd, so equals and hashCode can compare the fields directly. The
 * extension functions at the end sum fractions starting from 0/1.
 */
package com.misaria.mukip.algebra.number_math

import com.misaria.mukip.algebra.big_decimal_math.precision
import java.math.BigDecimal
import kotlin.math.abs

class Fraction(aa: Int, bb: Int) : Number() {
    val a: Int
    val b: Int

    /**
     * Zero becomes 0/1; otherwise both parts are divided by their gcd and the numerator takes the
     * combined sign, e.g. (4, -6) gives gcd 2 and so -2/3.
     */
    init {
        if (bb == 0) throw ArithmeticException("Zero on denominator!")
        if (aa == 0) {
            a = 0
            b = 1
        } else {
            val gcd = gcd(abs(aa), abs(bb))
            b = abs(bb) / gcd
            a = if ((aa < 0 && bb > 0) || (aa > 0 && bb < 0)) -abs(aa) / gcd
            else abs(aa) / gcd
        }
    }

    fun abs() = if (this.a >= 0) this
    else Fraction(-a, b)

    fun isZero() = a == 0

    override fun toByte() = toInt().toByte()
    override fun toDouble() = a.toDouble() / b
    fun toBigDecimal() = BigDecimal(a).divide(BigDecimal(b), precision)
    override fun toFloat() = (a.toFloat()) / b
    override fun toInt() = toDouble().toInt()
    override fun toLong() = toDouble().toLong()
    override fun toShort() = toInt().toShort()
    override fun toString() = "($a / $b)"
    // Value equality, so expressions holding equal fractions compare and hash alike.
    override fun equals(other: Any?) = other is Fraction && a == other.a && b == other.b
    override fun hashCode() = 31 * a + b
    /**
     * With withInt, 7/3 prints (2 + 1 / 3) and 6/3 prints 2; negative values always fall back to
     * toString() because a is then below b.
     */
    fun toString(withInt: Boolean) = if (withInt && a >= b) {
        val c = a % b
        if (c == 0) (a / b).toString() else "(${a / b} + $c / $b)"
    } else toString()

    operator fun unaryMinus() = Fraction(-a, b)

    /**
     * The common denominator is the lcm, e.g. 1/4 + 1/6: gcd 2, numerator 1·3 + 1·2 = 5,
     * denominator 4/2·6 = 12.
     */
    operator fun plus(other: Fraction): Fraction {
        val gcd = gcd(b, other.b)
        return Fraction(
            a * (other.b / gcd) + other.a * (b / gcd),
            b / gcd * other.b
        )
    }

    operator fun minus(other: Fraction): Fraction {
        val gcd = gcd(b, other.b)
        return Fraction(
            a * (other.b / gcd) - other.a * (b / gcd),
            b / gcd * other.b
        )
    }

    operator fun times(other: Fraction) = Fraction(
        a * other.a,
        b * other.b,
    )

    operator fun div(other: Fraction) = Fraction(
        a * other.b,
        b * other.a,
    )

    /**
     * Relies on the denominator being positive, e.g. 3/2 against 1 compares 3 with 2·1.
     */
    operator fun compareTo(other: Int): Int {
        if (other == 0) return a.compareTo(0)

        if (a > 0 && 0 > other) return 1
        if (a < 0 && 0 < other) return -1

        return a.compareTo(b * other)
    }

    /**
     * Cross-multiplying keeps the order because both denominators are positive after construction.
     */
    operator fun compareTo(other: Fraction): Int {
        if (a == 0) return -other.compareTo(0)
        if (other.a == 0) return compareTo(0)

        if (b == other.b) return a.compareTo(other.a)

        if (a > 0 && 0 > other.a) return 1
        if (a < 0 && 0 < other.a) return -1

        return (a * other.b).compareTo(other.a * b)
    }

    companion object {
        /**
         * Euclid's algorithm, e.g. gcd(12, 18) steps through (18,12), (12,6), (6,0) and returns 6.
         */
        fun gcd(a: Int, b: Int): Int {
            var _a = a
            var _b = b
            while (_b != 0) {
                _a = _b.also { _b = _a % _b }
            }
            return _a
        }
    }
}

fun Iterable<Fraction>.fSumOf(): Fraction {
    var sum = Fraction(0, 1)
    for (element in this) {
        sum += element
    }
    return sum
}

inline fun <R> Iterable<R>.fSumOf(action: (R) -> Fraction): Fraction {
    var sum = Fraction(0, 1)
    for (element in this) {
        sum += action(element)
    }
    return sum
}
