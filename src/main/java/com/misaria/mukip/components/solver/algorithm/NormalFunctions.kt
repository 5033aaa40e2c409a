package com.misaria.mukip.components.solver.algorithm

import com.misaria.mukip.algebra.big_algebra.BDVector
import java.math.BigDecimal

/**
 * Error measures of a solver step, from the variables x and the residues f(x).
 */
enum class NormalFunctions(val function: (BDVector, BDVector) -> BigDecimal) {
    /**
     * An empty residue vector measures zero instead of failing.
     */
    AbsoluteMaximum({ _, f -> f.maxOfOrNull { it.abs() } ?: BigDecimal.ZERO }),
}
