/*
 * Offers up to attempts random vectors of solver.varSize components and stops at the first one
 * action accepts. With log enabled, values are drawn uniformly in the logarithm, so each order of
 * magnitude between min_value and max_value is equally likely; otherwise they are drawn uniformly
 * in the plain range.
 */
package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.exp
import com.misaria.mukip.algebra.big_decimal_math.ln
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.algebra.nAddAllR
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.misc.input_pattern.BigDecimalPattern
import com.misaria.mukip.misc.input_pattern.BooleanPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import java.math.BigDecimal
import java.util.Random

class RandomGuess(model: ReactionModel, par: UninitializedClass<*>): Guesser(model, par) {
	companion object : ComponentInstance<RandomGuess>(RandomGuess::class.java) {
		override val values: List<InputPattern<*>> = Guesser.values.nAddAllR(listOf(
			IntPattern("attempts", true, 1, { it > 0 }, "[1, +∞)"),
			BooleanPattern("log", true, true),
			BigDecimalPattern("min_value", true, BigDecimal(1e-100), { it > BigDecimal.ZERO }, "(0, +∞)"),
			BigDecimalPattern("max_value", true, BigDecimal(0.1), { it > BigDecimal.ZERO }, "(0, +∞)")
		))
	}

	private val attempts: Int = par.readValue("attempts")
	private val log: Boolean = par.readValue("log")
	
	// bounds are kept in log space when sampling logarithmically
	val min: BigDecimal = if(log) ln(par.readValue("min_value")) else par.readValue("min_value")
	val max: BigDecimal = if(log) ln(par.readValue("max_value")) else par.readValue("max_value")
	/**
	 * With the default log bounds, delta is ln(0.1) - ln(1e-100) = -2.303 + 230.259 ≈ 227.96.
	 */
	val delta = max - min
	/**
	 * Seeded from the current time, so guesses differ between runs and cannot be reproduced.
	 */
	val random = Random(System.currentTimeMillis())
	
	override fun forEachInitialGuess(point: PointInfo, action: (String, BDVector) -> Boolean): Boolean {
		repeat(attempts) {
			val guess = if(log)
				// Each component draws its own u in [0, 1) and maps it to min + delta*u, and exp
				// brings it back into [min_value, max_value).
				BDVector(model.solver.varSize){ exp(delta * BigDecimal(random.nextDouble()) + min) }
			else
				BDVector(model.solver.varSize){ delta * BigDecimal(random.nextDouble()) + min }
			if(action("random guess", guess)) return true
		}
		return false
	}
}
