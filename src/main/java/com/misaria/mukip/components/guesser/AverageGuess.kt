/*
 * Builds one initial guess in which every solver variable gets the same share, hands it to the
 * caller's action under the tag "average coverage" and returns the action's result.
 */
package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import java.math.BigDecimal

class AverageGuess(model: ReactionModel, par: UninitializedClass<*>) : Guesser(model, par) {
    private fun getAverageCoverage() =
        BDVector(model.solver.varSize) {
            // Each share is 1/(varSize + 1), so the entries sum to less than 1: with varSize 3
            // each entry is 0.25 and the total is 0.75.
            BigDecimal.ONE / BigDecimal(model.solver.varSize + 1)
        }
    companion object : ComponentInstance<AverageGuess>(AverageGuess::class.java) {
        override val values: List<InputPattern<*>> = Guesser.values
    }
    override fun forEachInitialGuess(point: PointInfo, action: (tag: String, guess: BDVector) -> Boolean): Boolean  {
        return action("average coverage", getAverageCoverage())
    }
}
