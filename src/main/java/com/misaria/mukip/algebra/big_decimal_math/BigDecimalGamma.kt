/*
 * Computes the regularized incomplete gamma functions P and Q and the gamma function at BigDecimal
 * precision, and memoizes each result in a map keyed by its arguments. P and Q call each other.
 * Each computes directly on its own side of x = a+1 and returns one minus the other on the
 * opposite side, so because the two conditions are complementary the recursion goes only one level
 * deep. Both direct paths work at scale plus ten digits. They finish by multiplying exp(a·ln x −
 * x) by a series sum or a continued-fraction term and dividing by gammaBD(a).
 */
package com.misaria.mukip.algebra.big_decimal_math

import ch.obermuhlner.math.big.BigDecimalMath
import java.math.BigDecimal
import java.math.MathContext

private val incompleteGammaMap = getCacheMap<Pair<BigDecimal, BigDecimal>, BigDecimal>()
private val incompleteGammaQMap = getCacheMap<Pair<BigDecimal, BigDecimal>, BigDecimal>()
private val gammaMap = getCacheMap<BigDecimal, BigDecimal>()

/** P(a,x) = γ(a,x)/Γ(a). Series when x < a+1; continued-fraction complement otherwise. */
fun regularizedGammaP(a: BigDecimal, x: BigDecimal, scale: Int = decimalScale): BigDecimal {
    if (x.isZero()) return BigDecimal.ZERO
    // A cached value is reused only when its precision() reaches the requested scale; otherwise it
    // is recomputed and the entry is overwritten.
    incompleteGammaMap[a to x]?.let { if (it.precision() >= scale) return it }
    if (x >= a + BigDecimal.ONE) {
        val r = BigDecimal.ONE - regularizedGammaQ(a, x, scale)
        incompleteGammaMap[a to x] = r
        return r
    }

    val extraScale = scale + 10
    var del = BigDecimal.ONE.scaledDivide(a, extraScale)
    var sum = del
    var n = 0

    // Each term is the previous one times x/(a+n), and the loop stops once del/sum rounds to zero
    // at extraScale. For a=2, x=1 the sum is 1/2+1/6+1/24+… = e−2, which gives P = e^−1·(e−2)/Γ(2)
    // ≈ 0.264.
    while (!(del.scaledDivide(sum, extraScale)).isZero(extraScale) && n<65536) {
        n++
        del = del.scaledMultiply(x.scaledDivide(a + BigDecimal.valueOf(n.toLong()), extraScale), extraScale)
        sum += del
    }

    if (n>=65536) throw Exception("Max count exceeded max iterations 65536!")

    val logX = ln(x, extraScale)
    val logResult = a.scaledMultiply(logX, extraScale) - x
    val r = exp(logResult, extraScale).scaledMultiply(sum, extraScale).scaledDivide(gammaBD(a, extraScale), scale)
    incompleteGammaMap[a to x] = r
    return r
}

/** Q(a,x) = Γ(a,x)/Γ(a). Lentz continued-fraction when x ≥ a+1; series complement otherwise. */
fun regularizedGammaQ(a: BigDecimal, x: BigDecimal, scale: Int = decimalScale): BigDecimal {
    if (x.isZero()) return BigDecimal.ONE
    incompleteGammaQMap[a to x]?.let { if (it.precision() >= scale) return it }
    if (x < a + BigDecimal.ONE) {
        val r = BigDecimal.ONE - regularizedGammaP(a, x, scale)
        if (incompleteGammaQMap.size < 1024) incompleteGammaQMap[a to x] = r
        return r
    }

    val extraScale = scale + 10
    // Stands in for zero terms so the Lentz iteration never divides by zero
    val tiny = BigDecimal.ONE.movePointLeft(extraScale)

    // h starts at the n=0 denominator 1−a+x, and the loop stops when a step's factor del equals
    // one at extraScale. For a=1, x=2: h=2, the first numerator 1·(1−1) is zero, so del=1 and the
    // loop breaks, giving Q = e^−2·2/2 = e^−2.
    var h = aTerm(a, x, 0)
    if (h.isZero(extraScale)) h = tiny
    var c = h
    var d = BigDecimal.ZERO

    var i = 1L
    while (i <= 65536L) {
        val ai = aTerm(a, x, i)
        val bi = bTerm(a, extraScale, i)

        d = ai + bi*d
        if (d.isZero(extraScale)) d = tiny
        d = BigDecimal.ONE.scaledDivide(d, extraScale)

        c = ai + bi.scaledDivide(c, extraScale)
        if (c.isZero(extraScale)) c = tiny

        val del = c.scaledMultiply(d, extraScale)
        h = h.scaledMultiply(del, extraScale)

        val dd = del - BigDecimal.ONE
        if (dd.isZero(extraScale)) break
        ++i
    }
    // Q uses the reciprocal of the continued-fraction value h.
    val aMult = BigDecimal.ONE.scaledDivide(h, extraScale)
    val logResult = a.scaledMultiply(ln(x, extraScale), extraScale) - x
    val r = exp(logResult, extraScale).scaledMultiply(aMult, extraScale).scaledDivide(gammaBD(a, extraScale), scale)
    incompleteGammaQMap[a to x] = r
    return r
}

/** Γ(x), cached per argument. */
fun gammaBD(x: BigDecimal, scale: Int = decimalScale): BigDecimal {
    gammaMap[x]?.let { if (it.precision() >= scale) return it }
    val r = BigDecimalMath.gamma(x, MathContext(scale))
    // Past 65536 entries, results are still returned but no longer stored.
    if (gammaMap.size < 65536) gammaMap[x] = r
    return r
}

/** Partial denominator of the continued fraction for Q. */
private fun aTerm(a: BigDecimal, x: BigDecimal, n: Long): BigDecimal {
    return BigDecimal(2L * n + 1L) - a + x
}

/** Partial numerator of the continued fraction for Q. */
private fun bTerm(a: BigDecimal, scale: Int, n: Long): BigDecimal =
    BigDecimal.valueOf(n).scaledMultiply(a - BigDecimal.valueOf(n), scale)
