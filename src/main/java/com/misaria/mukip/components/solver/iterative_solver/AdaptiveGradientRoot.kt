/*
 * Searches for a point with small error by repeatedly stepping c along p = f(c), where norm scores
 * each point. Each round scales the stepConstraint bound by the fractions in gradientSteps and
 * keeps the first candidate that lowers the error. action receives every accepted point with its
 * error, and returning true ends the search.
 */
@file:JvmName("AdaptiveGradientRootKt")

package com.misaria.mukip.components.solver.iterative_solver

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.times

import java.math.BigDecimal

class AdaptiveGradientRoot(
    val f: (BDVector) -> BDVector,
    val norm: (BDVector, BDVector) -> BigDecimal,
    val stepConstraint: (BDVector, BDVector) -> BigDecimal,
    val c0: BDVector,
) : IterativeSolver() {

    override fun iterate(action: (BDVector, BigDecimal) -> Boolean) {

        var c = c0
        var p = f(c)
        var error = norm(c, p)

        // The starting point is reported before any step, so true here skips the search entirely.
        if (action(c, error)) return

        while (true) {
            val maxStepSize = stepConstraint(c, p)

            // try decreasing fractions of the maximal step until the error drops
            var found = false
            for (gradientStep in gradientSteps) {
                // With a bound of 2, the candidate steps are 0.2, 0.02, 0.002 and 0.00002.
                val stepSize = maxStepSize times gradientStep
                val next = c + p * stepSize
                val p_t = f(next)
                val error_t = norm(next, p_t)

                if (error_t < error) {
                    c = next
                    p = p_t
                    error = error_t
                    found = true
                    break
                }
            }
            // The search stops when no fraction lowers the error, and action is not called for
            // that round.
            if (!found) break

            if ( action(c, error) ) {
                break
            }
        }
    }
}

/**
 * The list runs largest first, and order matters because the first improvement is taken.
 */
val gradientSteps = listOf(
    BigDecimal("1e-1"),
    BigDecimal("1e-2"),
    BigDecimal("1e-3"),
    BigDecimal("1e-5")
)
