package com.misaria.mukip.algebra.big_decimal_math

import ch.obermuhlner.math.big.BigDecimalMath
import com.misaria.mukip.algebra.number_math.Fraction
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared settings, written once per loaded model: decimal places for scaled and transcendental
 * results, significant digits kept by times/div, and the exponent of the solver tolerance.
 */
var decimalScale: Int = 75
var maxPrecision: Int = 400
var convergencePrecision: Int = 50

/** Follows maxPrecision, so a model that changes it takes effect on the next operation. */
val precision: MathContext get() = MathContext(maxPrecision)

/**
 * Rounds to maxPrecision significant digits, not to decimalScale decimal places.
 */
infix operator fun BigDecimal.times(other: Number): BigDecimal = multiply(nToBigDecimal(other), precision)

/**
 * A non-terminating quotient is rounded instead of throwing; a zero divisor still throws
 * ArithmeticException.
 */
infix operator fun BigDecimal.div(other: Number): BigDecimal = divide(nToBigDecimal(other), precision)

@JvmName("divide")
fun div(a: BigDecimal, b: BigDecimal): BigDecimal = a / b

fun BigDecimal.isZero(): Boolean = signum() == 0

/** True when the value rounds to zero at scale decimal places. */
fun BigDecimal.isZero(scale: Int): Boolean = setScale(scale, RoundingMode.HALF_UP).signum() == 0

@JvmName("isZeroOf")
fun isZero(x: BigDecimal): Boolean = x.isZero()

/** Double and Float go through their decimal text, so NaN and infinities throw. */
fun nToBigDecimal(n: Number): BigDecimal = when (n) {
    is BigDecimal -> n
    is Int, is Long, is Short, is Byte -> BigDecimal.valueOf(n.toLong())
    is BigInteger -> BigDecimal(n)
    is Fraction -> n.toBigDecimal()
    else -> BigDecimal(n.toString())
}

@JvmName("numberToBigDecimal")
fun Number.nToBigDecimal(): BigDecimal = nToBigDecimal(this)

/**
 * If min exceeds max, the result is always max.
 */
fun BigDecimal.clamp(min: BigDecimal, max: BigDecimal): BigDecimal = this.max(min).min(max)

/**
 * MathContext counts significant digits, so scale here limits significant digits rather than
 * decimal places.
 */
fun exp(x: BigDecimal, scale: Int = decimalScale): BigDecimal = BigDecimalMath.exp(x, MathContext(scale))

fun ln(x: BigDecimal, scale: Int = decimalScale): BigDecimal = BigDecimalMath.log(x, MathContext(scale))

/**
 * A negative x throws ArithmeticException.
 */
fun sqrt(x: BigDecimal, scale: Int): BigDecimal = BigDecimalMath.sqrt(x, MathContext(scale))

/** The result always carries exactly scale decimal places. */
fun scaledDivide(a: BigDecimal, b: BigDecimal, scale: Int): BigDecimal = a.divide(b, scale, RoundingMode.HALF_UP)

@JvmName("scaledDivideBy")
fun BigDecimal.scaledDivide(b: BigDecimal, scale: Int): BigDecimal = scaledDivide(this, b, scale)

/**
 * The product is exact and is rounded only once, at the end.
 */
fun scaledMultiply(a: BigDecimal, b: BigDecimal, scale: Int): BigDecimal = a.multiply(b).setScale(scale, RoundingMode.HALF_UP)

@JvmName("scaledMultiplyBy")
fun BigDecimal.scaledMultiply(b: BigDecimal, scale: Int): BigDecimal = scaledMultiply(this, b, scale)

/**
 * A zero divisor throws ArithmeticException.
 */
fun sDiv(a: BigDecimal, b: BigDecimal): BigDecimal = scaledDivide(a, b, decimalScale)

fun sTimes(a: BigDecimal, b: BigDecimal): BigDecimal = scaledMultiply(a, b, decimalScale)

/** The caches are filled from the solver's worker threads, so the map must be concurrent. */
fun <K, V> getCacheMap(): MutableMap<K, V> = ConcurrentHashMap()
