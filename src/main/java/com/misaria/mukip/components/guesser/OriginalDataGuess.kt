/*
 * Offers the solver's stored vector for the point as a guess. The stored vector is cleared to null
 * while action runs and is restored only if action rejects it, so it stays cleared after
 * acceptance. Returns false when nothing is stored.
 */
package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo

class OriginalDataGuess(model: ReactionModel, par: UninitializedClass<*>): Guesser(model, par) {
	companion object : ComponentInstance<OriginalDataGuess>(OriginalDataGuess::class.java) {
		override val values: List<InputPattern<*>> = Guesser.values
	}
	
	override fun forEachInitialGuess(point: PointInfo, action: (String, BDVector) -> Boolean): Boolean {
		val o = model.solver.getVector(point)
		if(o != null){
			model.solver.setVector(point, null)
			if(action("original data", o)) return true
			model.solver.setVector(point, o)
		}
		return false
	}
}
