/*
 * Damped Newton root search for f: each pass solves J·s = −f(x), in double precision via Jama when
 * useDouble is set, then scales s by stepList entries in order, passing each trial point through
 * constraint. action gets each iterate and its norm, and returning true ends the loop.
 */
package com.misaria.mukip.components.solver.iterative_solver

import Jama.Matrix

import com.misaria.mukip.algebra.big_algebra.BDMatrix
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.mapper.task.PauseFlag

import java.math.BigDecimal
import java.math.BigDecimal as BD

class NewtonRoot(
  val f: (BDVector) -> BDVector,
  val norm: (BDVector, BDVector) -> BigDecimal,
  val jacobian: (BDVector) -> BDMatrix,
  val jacobianDouble: (BDVector) -> Matrix,
  val constraint: (BDVector) -> BDVector,
  val c0: BDVector,
  val initTest: Boolean = true,
  val pauseFlag: PauseFlag? = null
) : IterativeSolver() {
  var useDouble = true
  
  override fun iterate(action: (BDVector, BigDecimal) -> Boolean) {
    var x0 = constraint(c0)
    var fx = f(x0)
    var fxNorm = norm(x0, fx)
    // With initTest, the projected start point is reported before any Newton step is taken.
    if (initTest && action(x0, fxNorm)) return
    while (true) {
      val s = if (useDouble) {
        val j = jacobianDouble(x0)
        val fxd = Matrix(fx.size, 1)
        fx.forEachIndexed { i, bd -> fxd.set(i, 0, -bd.toDouble()) }
        val s1 = j.solve(fxd)
        BDVector(s1.rowDimension) { BigDecimal(s1[it, 0].toString()) }
      } else {
        val j = jacobian(x0)
        j.solve(-fx, pauseFlag = pauseFlag)
      }
      var success = false
      var minX = BDVector(0)
      var minNorm = BD(1E99)
      for (l in stepList) {
        var x1 = x0 + s * l
        x1 = constraint(x1)
        fx = f(x1)
        
        val newNorm = norm(x1, fx)
        if (newNorm < minNorm) {
          minNorm = newNorm
          minX = x1
        }
        // The first scale that does not raise the norm wins: if the full step worsens it but 1e-1
        // reduces it, x0 becomes x0 + 0.1·s.
        if(newNorm <= fxNorm) {
          fxNorm = newNorm
          x0 = x1
          success = true
          break
        }
      }
      // No step reduced the norm: continue from the step with the smallest norm
      if (!success) {
        x0 = minX
        // The trials overwrote fx, so it is recomputed for the chosen point.
        fx = f(x0)
        fxNorm = minNorm
      }
      if (action(x0, fxNorm)) break
    }
  }
}

/**
 * The full step comes first, then scales shrinking to 1e-32, then negative scales as a last
 * resort.
 */
val stepList = listOf(
  BD.ONE,
  BD("1e-1"),
  BD("1e-2"),
  BD("1e-4"),
  BD("1e-8"),
  BD("1e-16"),
  BD("1e-24"),
  BD("1e-32"),
  BD("-1"),
  BD("-1e-1"),
  BD("-1e-2"),
  BD("-1e-4"),
  BD("-1e-8"),
  BD("-1e-16")
)
