/*
 * Offers one vector labeled zero coverage and returns whether action accepted it. It adds no
 * parameters beyond the base Guesser ones.
 */
package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo

class ZeroGuess(model: ReactionModel, par: UninitializedClass<*>): Guesser(model, par) {
	companion object : ComponentInstance<ZeroGuess>(ZeroGuess::class.java) {
		override val values: List<InputPattern<*>> = Guesser.values
	}
	
	/**
	 * The getter builds a new vector on each access from only a size, so its length follows the
	 * solver's varSize at call time.
	 */
	private val zeroCoverage get()= BDVector(model.solver.varSize)
	
	override fun forEachInitialGuess(point: PointInfo, action: (String, BDVector) -> Boolean): Boolean {
		if(action("zero coverage", zeroCoverage)) return true
		return false
	}
}
