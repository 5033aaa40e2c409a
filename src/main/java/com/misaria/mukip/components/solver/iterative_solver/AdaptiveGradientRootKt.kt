@file:JvmName("AdaptiveGradientRootKt")

package com.misaria.mukip.components.solver.iterative_solver

import java.math.BigDecimal

/**
 * Tried in this order, largest first; the first that lowers the error wins.
 */
val gradientSteps = listOf(
    BigDecimal("1e-1"),
    BigDecimal("1e-2"),
    BigDecimal("1e-3"),
    BigDecimal("1e-5")
)
