/*
 * Contract a solver implements for ODE guessing: variable names with matching right-hand sides, an
 * expression dictionary, a step limit, and conversion of integrated state into a guess.
 */
package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.point.PointInfo
import java.math.BigDecimal

interface ODEInterface{
	val ODEVarList: List<String>
	val ODE: List<AlgebraExpr>
	fun inputODEGuess(vector: BDVector, p: PointInfo, vars: Map<String, BigDecimal>): BDVector
	fun odeStepConstraint(x: BDVector, dt: BDVector): BigDecimal
	fun odeExpressionDictionary(): Map<String, AlgebraExpr>
}
