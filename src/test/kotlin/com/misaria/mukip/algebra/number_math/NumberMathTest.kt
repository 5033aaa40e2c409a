/*
 * Checks the exact number arithmetic on Number: Int, Long and Fraction operands give exact
 * results, and those results collapse to the smallest exact type that holds them. Mixed operands
 * and comparisons work across Double and BigDecimal. simplify turns integral values into Int.
 * power, ln and incompleteGamma are compared with BigDecimalMath to fixed precisions, and pi from
 * BigDecimalConstants is compared with the library's pi.
 */
package com.misaria.mukip.algebra.number_math

import ch.obermuhlner.math.big.BigDecimalMath
import com.misaria.mukip.algebra.big_decimal_math.BigDecimalConstants
import java.math.BigDecimal
import java.math.MathContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class NumberMathTest {
    @Test
    fun exactOperandsStayExact() {
        val one: Number = 1
        val third: Number = Fraction(1, 3)
        // Dividing the Int 1 by 3 gives the Fraction 1/3, not the truncated Int 0.
        assertEquals(Fraction(1, 3), one / 3)
        // 4/2 reduces back to the Int 2, and 1/3 + 2/3 likewise ends as the Int 1.
        assertEquals(2, one * 4 / 2)
        assertEquals(1, third + Fraction(2, 3))
        assertEquals(Fraction(-1, 6), third - Fraction(1, 2))
        // A negative exponent inverts the base: (2/3)^-2 = (3/2)^2 = 9/4.
        assertEquals(Fraction(9, 4), Fraction(2, 3).power(-2))
        // 60 000 × 50 000 = 3e9 is above Int.MAX_VALUE (about 2.147e9), so the product must widen
        // to Long rather than wrap.
        assertEquals(3_000_000_000L, one * 60_000 * 50_000)
        assertEquals(Fraction(2, 3), -(Fraction(-2, 3) as Number))
        assertFailsWith<ArithmeticException> { one / 0 }
    }

    @Test
    fun mixedOperands() {
        // Once a Double is involved the result is a Double: 1/4 + 0.5 = 0.75.
        assertEquals(0.75, (Fraction(1, 4) as Number) + 0.5)
        val product = 3 * BigDecimal("0.5")
        // Checked with compareTo because BigDecimal.equals also compares scale, so 1.5 and 1.50
        // would differ.
        assertTrue(product is BigDecimal && product.compareTo(BigDecimal("1.5")) == 0)
        assertTrue(Fraction(1, 3) < 0.34)
        assertTrue(Fraction(1, 3) > BigDecimal("0.3333"))
        // equalTo compares values across types, so 1 matches both 1.00 and 1.0, while 1/3 does not
        // match 0.33.
        assertTrue(1.equalTo(BigDecimal("1.00")) && 1.equalTo(1.0) && !Fraction(1, 3).equalTo(0.33))
    }

    @Test
    fun simplifyGivesIntForIntegralValues() {
        assertEquals(2, 2.0.simplify())
        // Negative zero is integral too and becomes the Int 0.
        assertEquals(0, (-0.0).simplify())
        assertEquals(1, BigDecimal("1.00").simplify())
        assertEquals(5, 5L.simplify())
        // Non-integral values keep their own type.
        assertEquals(0.5, 0.5.simplify())
        assertEquals(BigDecimal("2.5"), BigDecimal("2.5").simplify())
    }

    @Test
    fun functionsOfExactValuesUseBigDecimal() {
        val mc = MathContext(60)
        val root2 = power(2, Fraction(1, 2))
        // A fractional exponent gives a BigDecimal; rounded to 60 digits, the square root of 2
        // must equal BigDecimalMath.sqrt exactly.
        assertTrue(root2 is BigDecimal && root2.round(mc) == BigDecimalMath.sqrt(BigDecimal(2), mc))
        assertEquals(kotlin.math.ln(2.0), ln(2.0))
        // With a first argument of 1 the upper incomplete gamma is e^-x, so the result must match
        // exp(-2) to within 1e-50.
        val g = incompleteGamma(1, 2) as BigDecimal
        assertTrue((g - BigDecimalMath.exp(BigDecimal(-2), mc)).abs() < BigDecimal("1e-50"))
        assertEquals(BigDecimalMath.pi(MathContext(150)).setScale(140, java.math.RoundingMode.HALF_UP),
            BigDecimalConstants.pi(150).setScale(140, java.math.RoundingMode.HALF_UP))
    }
}
