/*
 * Fits a straight line and a parabola to paired BigDecimal points by least squares, returning the
 * coefficients with R² as a Double. Each function first sums over indices 0 until x.size(), so y
 * must hold at least that many values. It then derives the coefficients from those sums. When the
 * input is degenerate, it returns null instead.
 */
package com.misaria.mukip.algebra.big_decimal_math

import com.misaria.mukip.algebra.big_algebra.BDVector
import java.math.BigDecimal

/**
 * BigDecimal least-squares regression returning [BigDecimal] coefficients and a [Double] R².
 * Returns `null` for degenerate input.
 */

fun linearRegressionBD(x: BDVector, y: BDVector): Pair<Pair<BigDecimal, BigDecimal>, Double>? {
    val n = x.size()
    var sx = BigDecimal.ZERO; var sy = BigDecimal.ZERO
    for (i in 0 until n) { sx = sx.add(x[i]); sy = sy.add(y[i]) }
    // This package's div keeps maxPrecision digits, so an integer sum of 5 over n = 2 gives a
    // mean of 2.5. An empty vector (n = 0) throws ArithmeticException
    // here, before any null check.
    val mx = sx.div(BigDecimal(n)); val my = sy.div(BigDecimal(n))

    var sxx = BigDecimal.ZERO; var sxy = BigDecimal.ZERO; var syy = BigDecimal.ZERO
    for (i in 0 until n) {
        val dx = x[i].subtract(mx); val dy = y[i].subtract(my)
        sxx = sxx.add(dx * dx); sxy = sxy.add(dx * dy); syy = syy.add(dy * dy)
    }
    // A constant x leaves the slope undefined, and a constant y would make R² divide by zero.
    if (isZero(sxx) || isZero(syy)) return null
    val a = sxy.div(sxx)
    // The intercept puts the line through the means: x = (1, 2), y = (2, 4) gives mx = 1.5, my =
    // 3, sxx = 0.5, sxy = 1, a = 2, b = 0.
    val b = my.subtract(a * mx)
    // In that example syy = 2, so R² = 1 / (0.5 · 2) = 1.
    val r2 = (sxy * sxy).div(sxx * syy).toDouble()
    return Pair(a, b) to r2
}

fun quadraticRegressionBD(x: BDVector, y: BDVector): Pair<Triple<BigDecimal, BigDecimal, BigDecimal>, Double>? {
    val n = x.size()
    var sx = BigDecimal.ZERO; var sx2 = BigDecimal.ZERO; var sx3 = BigDecimal.ZERO; var sx4 = BigDecimal.ZERO
    var sy = BigDecimal.ZERO; var sxy = BigDecimal.ZERO; var sx2y = BigDecimal.ZERO
    for (i in 0 until n) {
        val xi = x[i]; val xi2 = xi * xi
        sx = sx.add(xi); sx2 = sx2.add(xi2); sx3 = sx3.add(xi2 * xi); sx4 = sx4.add(xi2 * xi2)
        val yi = y[i]
        sy = sy.add(yi); sxy = sxy.add(xi * yi); sx2y = sx2y.add(xi2 * yi)
    }

    // Normal equations solved by Cramer's rule
    val det = sx4.times(sx2.times(n).subtract(sx * sx))
        .subtract(sx3.times(sx3.times(n).subtract(sx * sx2)))
        .add(sx2.times(sx3 * sx - sx2 * sx2))
    // The determinant of the normal-equation matrix is zero when fewer than three distinct x
    // values occur.
    if (isZero(det)) return null

    // Each coefficient is this determinant with one column replaced by (sx2y, sxy, sy), divided by
    // det.
    val a = sx2y.times(sx2.times(n).subtract(sx * sx))
        .subtract(sx3.times(sxy.times(n).subtract(sx * sy)))
        .add(sx2.times(sxy * sx - sx2 * sy)).div(det)
    val b = sx4.times(sxy.times(n).subtract(sx * sy))
        .subtract(sx2y.times(sx3.times(n).subtract(sx * sx2)))
        .add(sx2.times(sx3 * sy - sx2 * sxy)).div(det)
    val c = sx4.times(sx2 * sy - sx * sxy)
        .subtract(sx3.times(sx3 * sy - sx2 * sxy))
        .add(sx2y.times(sx3 * sx - sx2 * sx2)).div(det)

    val my = sy.div(BigDecimal(n))
    var ssTot = BigDecimal.ZERO; var ssRes = BigDecimal.ZERO
    for (i in 0 until n) {
        val yi = y[i]; val xi = x[i]
        val f = a * xi * xi + b * xi + c
        val dt = yi.subtract(my); ssTot = ssTot.add(dt * dt)
        val dr = yi.subtract(f); ssRes = ssRes.add(dr * dr)
    }
    if (isZero(ssTot)) return null
    // R² is 1 − ssRes/ssTot, computed from the fitted a·x² + b·x + c.
    val r2 = 1.0 - ssRes.div(ssTot).toDouble()
    return Triple(a, b, c) to r2
}
