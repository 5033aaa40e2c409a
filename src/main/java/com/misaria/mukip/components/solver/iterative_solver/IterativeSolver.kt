/*
 * Abstract base for solvers whose iterate passes a vector and a BigDecimal error to a Boolean
 * callback.
 */
package com.misaria.mukip.components.solver.iterative_solver

import com.misaria.mukip.algebra.big_algebra.BDVector

import java.math.BigDecimal

abstract class IterativeSolver {
    abstract fun iterate(action: (BDVector, BigDecimal)->Boolean)
}
