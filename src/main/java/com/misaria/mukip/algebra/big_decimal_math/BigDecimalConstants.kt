/*
 * Computes pi and e to a requested number of digits by summing series with BigDecimal, caching the
 * latest result in private fields. The PI and E getters reuse the cache when its precision reaches
 * decimalScale, otherwise call pi or e, which overwrite the cache.
 */
package com.misaria.mukip.algebra.big_decimal_math

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

object BigDecimalConstants {
    private var pi    = BigDecimal("3.1415926535897932384626433832795028841971693993751058209749445923078164062862089986280348253421170679")
    val PI: BigDecimal get() = if (pi.precision() >= decimalScale) pi else pi(decimalScale)

    // Ramanujan's series: 1/pi = sqrt(8)/9801 * sum((4n)! * (1103 + 26390n) / ((n!)^4 * 396^(4n)))
    fun pi(scale: Int): BigDecimal {
        if(pi.precision() >= scale) return pi

        // Extra guard digits absorb rounding in each term: scale 80 gives 80 + 10 + 10 = 100.
        val scale2 = scale + 10 + scale / 8

        var sum = BigDecimal.ZERO
        val c = scaledDivide(BigDecimal(9801), sqrt(BigDecimal(8), scale2), scale2)
        var n = 0L
        var kp = BigInteger.ONE
        var k4p = BigInteger.ONE
        var d = BigInteger.ONE
        while(true) {
            val t = scaledMultiply(
                scaledDivide(k4p.toBigDecimal(), kp.toBigDecimal(), scale2),
                scaledDivide(BigDecimal.valueOf(1103 + 26390 * n), d.toBigDecimal(), scale2), scale2)
            // A term whose unscaled value is zero adds nothing at scale2, so the sum is final.
            if (t.unscaledValue() == BigInteger.ZERO) return scaledDivide(c, sum, scale).also { pi = it }
            sum = sum.add(t)
            n++
            kp = kp.multiply(BigInteger.valueOf(n).pow(4))
            // k4p tracks (4n)! and kp tracks (n!)^4 incrementally; for n = 1, k4p becomes 4*3*2*1
            // = 24.
            k4p = k4p.multiply(BigInteger.valueOf(4*n * (4*n-1) * (4*n-2) * (4*n-3)))
            // 396^4
            d = d.multiply(BigInteger.valueOf(24591257856L))
        }
    }

    private var e = BigDecimal("2.7182818284590452353602874713526624977572470936999595749669676277240766303535475945713821785251664274")
    val E : BigDecimal get() = if(e.precision() >= decimalScale) e else e(decimalScale)

    // e = sum((2n + 2) / (2n + 1)!)
    fun e(scale: Int): BigDecimal {
        if(e.precision() >= scale) return e
        val scale2 = scale + 10 + scale/8
        var sum = BigDecimal.ZERO
        var n = 0L
        var k = BigInteger.ONE
        while(true) {
            // k holds (2n+1)!; after n becomes 1, k = 1*2*3 = 6, so the next term is 4/6.
            val t = scaledDivide(BigDecimal(2*n +2), k.toBigDecimal(), scale2)
            if (t.unscaledValue() == BigInteger.ZERO) return sum.setScale(scale, RoundingMode.HALF_UP).also { e = it }
            sum = sum.add(t)
            n++
            k = k.multiply(BigInteger.valueOf(2*n * (2*n+1)))
        }
    }
}
