/*
 * Tests the expression parser and the AlgebraExpr tree. It covers bracketed variable names,
 * operator precedence, function calls and error messages, and checks symbolic derivatives against
 * central differences. It also covers spline continuity, simplify, expand, and agreement between
 * ExpressionCompiler and direct evaluation. Printed expressions are parsed again to check that
 * toString round-trips.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.ExpressionCompiler
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ExprTest {

    /**
     * Evaluates with the named values and returns the result as a Double.
     */
    private fun AlgebraExpr.at(vararg v: Pair<String, Number>): Double = arithmetic(mapOf(*v)).toDouble()

    @Test
    fun parsesBracketedNamesAndPrecedence() {
        // Brackets allow ':', '-', '*' and '_' inside a name, and a suffix after the bracket, as
        // in "G[0]_RT", stays part of the same name.
        val text = "2 * G[CO_s] - theta[O2:2-_s]^2 / G[0]_RT + dtheta[CO*]_dt - -3^2"
        val e = parseExpression(text)
        assertEquals(setOf("G[CO_s]", "theta[O2:2-_s]", "G[0]_RT", "dtheta[CO*]_dt"), e.variables)
        val v = arrayOf("G[CO_s]" to 1.5, "theta[O2:2-_s]" to 3, "G[0]_RT" to 4, "dtheta[CO*]_dt" to 0.25)
        // 3 - 9/4 + 0.25 + 9: ^ over / and *, unary minus below ^
        assertEquals(10.0, e.at(*v), 1e-12)
        val again = e.toString().parseExpression()
        assertEquals(e, again)
        assertEquals(10.0, again.at(*v), 1e-12)
        // ^ is right-associative: 2^(3^2) = 512, not (2^3)^2 = 64.
        assertEquals(2.0.pow(9.0), parseExpression("2^3^2").at(), 1e-9)
        assertEquals(-2.5e-5, parseExpression("-(1e-5 + 1.5E-5)").at(), 1e-20)
    }

    @Test
    fun functionsParseAndPrintBack() {
        val e = parseExpression("ln(x) + exp(2 * x) - max(x, 1, y) * x + gamma(3) + gamma(2, x) + sin(x) * cos(x)")
        val v = arrayOf("x" to 0.5, "y" to 2)
        // At x = 0.5 and y = 2: max(x, 1, y) = 2, gamma(3) = 2, and the upper incomplete gamma(2,
        // x) = (1 + x)e^-x = 1.5e^-0.5.
        val expected = kotlin.math.ln(0.5) + kotlin.math.exp(1.0) - 2 * 0.5 + 2 + 1.5 * kotlin.math.exp(-0.5) +
                kotlin.math.sin(0.5) * kotlin.math.cos(0.5)
        assertEquals(expected, e.at(*v), 1e-9)
        assertEquals(expected, e.toString().parseExpression().at(*v), 1e-9)
        // min ignores argument order, and min(2, 3, 2.5) = 2.
        assertEquals(listOf(0.5, 0.5, 2.0), listOf("min(x, y)", "min(y, x)", "min(y, 3, 2.5)").map { parseExpression(it).at(*v) })
    }

    @Test
    fun badInputGivesReadableMessage() {
        // Each bad input is paired with a fragment its message must contain; the empty text is one
        // of the inputs.
        for ((text, part) in listOf("x + * y" to "operator '*'", "ln(x" to "unmatched '('", "2 x" to "\"x\" after \"2\"",
            "foo(x)" to "unknown function \"foo\"", "gamma(1, 2, 3)" to "gamma takes 1 or 2", "theta[CO_s" to "unclosed '['", "" to "empty")) {
            val e = assertFailsWith<Exception> { parseExpression(text) }
            assertTrue(e.message!!.contains(part), "\"$text\" gave: ${e.message}")
        }
    }

    @Test
    fun derivativesMatchDifferenceQuotients() {
        val x0 = 0.7
        // u stands for x^2 + 1, so derivatives must apply the chain rule through u, and evaluation
        // is given the same substitution.
        val sub = mapOf("u" to parseExpression("x^2 + 1"))
        for (text in listOf("3 * x^3 - 2 * x + u", "x^2 * ln(x) * u", "(x + 1)^x", "u^(1/2)", "ln(u / x)", "exp(-2 * x) / x",
            "max(2 - x, x^3)", "max(2 * x, 1, 0)")) {
            val e = parseExpression(text)
            val d = e.derivative("x", sub).simplify()
            val h = 1e-6
            // A central difference with h = 1e-6 has error of order h², well inside the 1e-6
            // tolerance.
            val numeric = (e.arithmetic(mapOf("x" to x0 + h), sub).toDouble() - e.arithmetic(mapOf("x" to x0 - h), sub).toDouble()) / (2 * h)
            assertEquals(numeric, d.arithmetic(mapOf("x" to x0), sub).toDouble(), 1e-6, text)
        }
    }

    @Test
    fun cubicSplineIsSmoothAtUnevenNodes() {
        // The gaps between nodes are 1, 2, 1 and 2, so the spline is tested on uneven spacing.
        val nodes = arrayOf<Pair<Number, Number>>(0 to 0, 1 to 2, 3 to 1, 4 to 3, 6 to 0)
        val e = ExprPiecewise.cubicSplineExpr("x", *nodes)
        val d = e.derivative("x", emptyMap())
        for ((x, y) in nodes) assertEquals(y.toDouble(), e.at("x" to x), 1e-12)
        // Slopes taken 1e-9 on either side of each interior node must agree, so the first
        // derivative is continuous there.
        for (x in listOf(1.0, 3.0, 4.0)) assertEquals(d.at("x" to x - 1e-9), d.at("x" to x + 1e-9), 1e-6, "slope at $x")
    }

    @Test
    fun simplifyCombinesLikeTermsAndBases() {
        // Terms with their factors in a different order merge: 2xy + 3yx = 5xy, and 3 + 1 = 4.
        assertEquals(parseExpression("5 * x * y + 4"), parseExpression("2 * x * y + 3 + y * x * 3 + 1").simplify())
        // y^2 / y cancels to y, so the two terms cancel to zero.
        assertEquals(ExprConst.EZERO, parseExpression("x * y^2 / y - y * x").simplify())
        // x^2 * x * 1 collapses to the single form ExprVar("x", 3).
        assertEquals(ExprVar("x", 3), parseExpression("x^2 * x * 1").simplify())
        assertEquals(ExprConst(1.5), parseExpression("3 / 2").simplify())
    }

    @Test
    fun expandMultipliesOutSums() {
        val e = parseExpression("(x - 2) * (x + y)^2")
        val ex = e.expand()
        // After expansion the top node is a sum, and none of its terms contains a sum.
        assertTrue((ex as ExprAdd).expr.none { (t, _) -> t.childNodes.any { it is ExprAdd } })
        val v = arrayOf("x" to 1.25, "y" to -3)
        assertEquals(e.at(*v), ex.at(*v), 1e-12)
        // The hand expansion of (x - 2)(x + y)^2; both sides are simplified so that term order
        // does not matter.
        assertEquals(parseExpression("x^3 + 2 * x^2 * y + x * y^2 - 2 * x^2 - 4 * x * y - 2 * y^2").simplify(), ex.simplify())
    }

    @Test
    fun compiledValuesMatchArithmetic() {
        val es = listOf("k * theta[A]^2 * exp(-E / T) - theta[B]", "ln(theta[A] + theta[B]) * theta[A]^2", "2 * 3")
            .map { parseExpression(it) }.let { l -> l + l.map { it.simplify() } }
        val values = mapOf("k" to 2.5, "theta[A]" to 0.3, "theta[B]" to 0.6, "E" to 1.1, "T" to 0.9)
        val compiled = ExpressionCompiler(es, { it }, emptyMap())
        // execute returns its values in the same order as es, which the zip relies on.
        compiled.execute(values).zip(es).forEach { (c, e) -> assertEquals(e.arithmetic(values).toDouble(), c.toDouble(), 1e-12) }
    }
}
