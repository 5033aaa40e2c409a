/*
 * Searches for a starting guess by integrating the model's ODE system with an adaptive gradient
 * root iterator, beginning from a small uniform coverage. Each step writes the coverage into the
 * point's value map, evaluates the right-hand side expressions, and limits step size by the
 * solver's own constraint scaled by stepConstraint. When the error norm drops below
 * roughTolerance, the state is converted through inputODEGuess and offered to action, and past
 * maxIterations the last state is offered once. The model's solver must implement ODEInterface,
 * which construction checks.
 */
package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.solver.algorithm.NormalFunctions
import com.misaria.mukip.components.solver.iterative_solver.AdaptiveGradientRoot
import com.misaria.mukip.mapBDV
import com.misaria.mukip.misc.input_pattern.BigDecimalPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.EnumClassPattern
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import java.math.BigDecimal

class ODEGuesser(model: KineticModel, par: UninitializedClass<*>) : Guesser(model, par) {
	companion object : ComponentInstance<ODEGuesser>(ODEGuesser::class.java)  {
		override val values: List<InputPattern<*>> = Guesser.values.nAddMultiR(
			BigDecimalPattern("rough_tolerance", true, BigDecimal("1e8"), { it > BigDecimal.ZERO }, "(0, +∞)", "s^-1"),
			EnumClassPattern("norm", true, NormalFunctions.AbsoluteMaximum, NormalFunctions::class.java),
			IntPattern("max_iterations", true, 1000, { it > 0 }, "[1, +∞)"),
			IntPattern("trial_interval", true, 100, { it > 0 }, "[1, +∞)"),
			BigDecimalPattern("step_constraint", true, BigDecimal("0.9"), { it > BigDecimal.ZERO && it < BigDecimal.ONE }, "(0, 1)")
		)
	}
	var roughTolerance: BigDecimal = par.readValue("rough_tolerance")
	var norm: (BDVector, BDVector) -> BigDecimal = par.readValue<NormalFunctions>("norm").function
	val maxIterations: Int = par.readValue("max_iterations")
	val trialInterval: Int = par.readValue("trial_interval")
	val stepConstraint: BigDecimal = par.readValue("step_constraint")
	
	val solver = model.solver
	/**
	 * Fails during construction when the solver lacks ODEInterface, so an unsuitable model is
	 * rejected before any point is processed.
	 */
	val iODE = solver as? ODEInterface ?: throw Exception("Solver ${solver.javaClass} does not support ODE!")
	val variableList = iODE.ODEVarList
	val dt = iODE.ODE
	val expressionDictionary = iODE.odeExpressionDictionary()
	
	override fun forEachInitialGuess(point: PointInfo, action: (String, BDVector) -> Boolean): Boolean {
		// Every ODE variable starts at 1e-10, and the size matches variableList so the length
		// check in f passes.
		val initialCoverage0 = BDVector(variableList.size) { BigDecimal("1e-10") }
		// f writes each coverage into this same map, so expression evaluation and inputODEGuess
		// both see the latest state.
		val vars = solver.getPointValues(point)
		// writes the coverage into the point values and evaluates the ODE right-hand side
		val f = { c: BDVector, values: MutableMap<String, BigDecimal> ->
			val coverageIterator = c.iterator()
			val variableIterator = variableList.iterator()
			while (coverageIterator.hasNext() && variableIterator.hasNext()) {
				val x = coverageIterator.next()
				val v = variableIterator.next()
				values.put(v, x)
			}
			if (coverageIterator.hasNext() || variableIterator.hasNext()) {
				// Reached only after the shorter sequence runs out, so entries already written
				// stay in the map.
				throw Exception("Can not zip tho collections with different size!")
			}
			dt.mapBDV { it.arithmetic(vars, expressionDictionary).nToBigDecimal() }
		}
		val nF = { c: BDVector -> f(c, vars) }
		// The step limit is the solver's constraint for state x and derivative dt times
		// stepConstraint; with the default 0.9, a limit of 2 becomes 1.8.
		val trSolver = AdaptiveGradientRoot(nF, norm, { x, dt ->
			iODE.odeStepConstraint(x,dt) * stepConstraint
		}, initialCoverage0)
		var i = 0
		// cd counts converged steps since its last reset, and steps above tolerance do not reset
		// it.
		var cd = 0
		var guess = false
		// offers the first converged state of every run of trialInterval converged steps
		trSolver.iterate { x, error ->
			i++
			if (error < roughTolerance) {
				cd++
				if (cd == 1 && action("time-integration result after $i steps", iODE.inputODEGuess(x, point, vars))) {
					guess = true
					return@iterate true
				}
				// With trialInterval 100, guesses are offered at converged steps 1, 101, 201 and
				// so on, because cd returns to 0 after the 100th.
				if (cd >= trialInterval) {
					cd = 0
				}
			}
			// With the default 1000, the final offer happens on step 1001, and action's answer
			// becomes the result whether or not the state converged.
			if (i > maxIterations) {
				guess = action("time-integration result after $i steps", iODE.inputODEGuess(x, point, vars))
				return@iterate true
			}
			false
		}
		// False when action accepted none of the offered states.
		return guess
	}
}
