package com.misaria.mukip.algebra.number_math

import ch.obermuhlner.math.big.BigDecimalMath
import com.misaria.mukip.algebra.big_decimal_math.decimalScale
import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.big_decimal_math.gammaBD
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.big_decimal_math.precision
import com.misaria.mukip.algebra.big_decimal_math.regularizedGammaQ
import com.misaria.mukip.algebra.big_decimal_math.times
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import kotlin.math.pow

/*
 * Arithmetic over the Number tower. Integers and Fractions are exact: 1 / 3 gives Fraction(1, 3)
 * and 4 / 2 gives 2. A BigDecimal operand makes the result a BigDecimal, and otherwise a Double
 * operand makes it a Double. Functions without exact values (ln, sin, ...) of exact operands are
 * computed in BigDecimal at decimalScale digits.
 * BigInteger is computed with its own methods, since this file's Number operators would take
 * over its operator calls.
 */

private fun Number.isExact() = this is Int || this is Long || this is Short || this is Byte || this is Fraction || this is BigInteger

/**
 * Double, Float and any other type that is neither BigDecimal nor exact.
 */
private fun Number.isInexact() = this !is BigDecimal && !isExact()

private fun Number.num(): BigInteger = when (this) {
    is Fraction -> BigInteger.valueOf(a.toLong())
    is BigInteger -> this
    else -> BigInteger.valueOf(toLong())
}

private fun Number.den(): BigInteger = if (this is Fraction) BigInteger.valueOf(b.toLong()) else BigInteger.ONE

/**
 * bitLength leaves out the sign, so < 32 fits an Int and < 64 a Long; 2^40 becomes a Long.
 */
private fun integer(n: BigInteger): Number = when {
    n.bitLength() < 32 -> n.toInt()
    n.bitLength() < 64 -> n.toLong()
    else -> BigDecimal(n)
}

/** n / d in lowest terms: an integer, a Fraction when both parts fit an Int, else a BigDecimal. */
private fun rational(n: BigInteger, d: BigInteger): Number {
    // Every exact division and negative power reaches this check, so 1 / 0 throws here.
    if (d.signum() == 0) throw ArithmeticException("Zero on denominator!")
    // g takes the sign of d, so the denominator comes out positive: 3 / -6 gives g = -3, a = -1, b
    // = 2.
    val g = n.gcd(d).let { if (d.signum() < 0) it.negate() else it }
    val a = n.divide(g)
    val b = d.divide(g)
    return when {
        b == BigInteger.ONE -> integer(a)
        // A part beyond Int makes a BigDecimal at precision digits, e.g. 1 / 3000000000.
        a.bitLength() < 32 && b.bitLength() < 32 -> Fraction(a.toInt(), b.toInt())
        else -> BigDecimal(a).divide(BigDecimal(b), precision)
    }
}

private inline fun operate(
    a: Number,
    b: Number,
    big: (BigDecimal, BigDecimal) -> BigDecimal,
    exact: (BigInteger, BigInteger, BigInteger, BigInteger) -> Number,
    double: (Double, Double) -> Double
): Number = when {
    // BigDecimal is checked first, so BigDecimal + Double gives a BigDecimal.
    a is BigDecimal || b is BigDecimal -> big(nToBigDecimal(a), nToBigDecimal(b))
    a.isExact() && b.isExact() -> exact(a.num(), a.den(), b.num(), b.den())
    else -> double(a.toDouble(), b.toDouble())
}

operator fun Number.unaryMinus(): Number = when {
    this is BigDecimal -> negate()
    isExact() -> rational(num().negate(), den())
    else -> -toDouble()
}

/**
 * a/b + c/d = (a*d + c*b) / (b*d), reduced by rational: 1/2 + 1/3 = Fraction(5, 6).
 */
operator fun Number.plus(b: Number): Number = operate(this, b, BigDecimal::add,
    { an, ad, bn, bd -> rational(an.multiply(bd).add(bn.multiply(ad)), ad.multiply(bd)) }, { x, y -> x + y })

operator fun Number.minus(b: Number): Number = operate(this, b, BigDecimal::subtract,
    { an, ad, bn, bd -> rational(an.multiply(bd).subtract(bn.multiply(ad)), ad.multiply(bd)) }, { x, y -> x - y })

/** Keeps BigDecimal - BigDecimal a BigDecimal where this file's minus is imported. */
operator fun BigDecimal.minus(b: BigDecimal): BigDecimal = subtract(b)

operator fun Number.times(b: Number): Number = operate(this, b, { x, y -> x * y },
    { an, ad, bn, bd -> rational(an.multiply(bn), ad.multiply(bd)) }, { x, y -> x * y })

/**
 * 4 / 2 reduces to the Int 2; an exact zero divisor throws in rational.
 */
operator fun Number.div(b: Number): Number = operate(this, b, { x, y -> x / y },
    { an, ad, bn, bd -> rational(an.multiply(bd), ad.multiply(bn)) }, { x, y -> x / y })

operator fun Number.compareTo(b: Number): Int = when {
    this is BigDecimal || b is BigDecimal -> nToBigDecimal(this).compareTo(nToBigDecimal(b))
    // Compares a/b with c/d as a*d against c*b, with no rounding.
    isExact() && b.isExact() -> num().multiply(b.den()).compareTo(b.num().multiply(den()))
    else -> toDouble().compareTo(b.toDouble())
}

/** Numeric equality across types: 1, 1.0 and BigDecimal("1.00") are all equal. */
fun Number.equalTo(b: Number): Boolean = compareTo(b) == 0

/**
 * The standard form of a value: integral values become Int (Long when too large), a Fraction
 * with denominator 1 its numerator; everything else stays as it is.
 */
fun Number.simplify(): Number = when (this) {
    is Int -> this
    is Fraction -> if (b == 1) a else this
    is BigDecimal -> if (signum() == 0 || stripTrailingZeros().scale() <= 0) integer(toBigIntegerExact()) else this
    is Double, is Float -> toDouble().let { if (it == Math.rint(it) && kotlin.math.abs(it) <= Int.MAX_VALUE) it.toInt() else this }
    else -> if (isExact()) integer(num()) else this
}

/** An integral exponent is applied exactly; any other power of exact operands in BigDecimal. */
fun Number.power(b: Number): Number {
    // Simplifying first sends 2.0 and BigDecimal("3.00") down the integer-exponent path.
    val e = b.simplify()
    if (e is Int) return when {
        this is BigDecimal -> pow(e, precision)
        // A negative exponent swaps numerator and denominator: (2/3)^-2 = 9/4, and 0^-1 throws.
        isExact() -> if (e >= 0) rational(num().pow(e), den().pow(e)) else rational(den().pow(-e), num().pow(-e))
        else -> toDouble().pow(e)
    }
    // A Double comes out when either side is inexact and the other is not a BigDecimal; otherwise
    // BigDecimal at decimalScale digits, e.g. 2^(1/2).
    return if (isInexact() && e !is BigDecimal || e.isInexact() && this !is BigDecimal) toDouble().pow(e.toDouble())
    else BigDecimalMath.pow(nToBigDecimal(this), nToBigDecimal(e), MathContext(decimalScale))
}

/**
 * The extension power compiles to power(Number, Number) as well, so this one needs its own JVM
 * name.
 */
@JvmName("powerOf")
fun power(a: Number, b: Number): Number = a.power(b)

fun ln(x: Number): Number =
    if (x.isInexact()) kotlin.math.ln(x.toDouble()) else BigDecimalMath.log(nToBigDecimal(x), MathContext(decimalScale))

fun sin(x: Number): Number =
    if (x.isInexact()) kotlin.math.sin(x.toDouble()) else BigDecimalMath.sin(nToBigDecimal(x), MathContext(decimalScale))

fun cos(x: Number): Number =
    if (x.isInexact()) kotlin.math.cos(x.toDouble()) else BigDecimalMath.cos(nToBigDecimal(x), MathContext(decimalScale))

/**
 * Always computed in BigDecimal; an inexact argument gets the result back as a Double.
 */
fun gamma(x: Number): Number = gammaBD(nToBigDecimal(x)).let { if (x.isInexact()) it.toDouble() else it }

/** Upper incomplete gamma function Γ(a, x) = Q(a, x)·Γ(a). */
fun incompleteGamma(a: Number, x: Number): Number {
    val r = regularizedGammaQ(nToBigDecimal(a), nToBigDecimal(x)) * gammaBD(nToBigDecimal(a))
    // Same result type rule as power.
    return if (a.isInexact() && x !is BigDecimal || x.isInexact() && a !is BigDecimal) r.toDouble() else r
}
