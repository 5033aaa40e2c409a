package com.misaria.mukip.components.solver

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.mapper.task.PauseFlag
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo

/**
 * Solves nothing: every point counts as done, so a map only evaluates the point constants and
 * custom expressions.
 */
class NullSolver(model: KineticModel, par: UninitializedClass<*>) : Solver(model, par) {

    init {
        // No variables, so there is nothing to solve or store.
        varList = emptyList()
    }

    // An empty vector, so that a mapper's expansion can start from any point.
    override fun getVector(p: PointInfo): BDVector? = BDVector(0)

    /**
     * Nothing is stored; getVector builds a new empty vector each time.
     */
    override fun setVector(p: PointInfo, value: BDVector?) {}

    /**
     * Every point is valid, so no initial guess ever fails.
     */
    override fun validPointValue(p: PointInfo) = true

    override fun solveWithInitialValue(
        p: PointInfo,
        initialValue: BDVector,
        source: PointInfo?,
        pf: PauseFlag?,
        check: (() -> Unit)?
    ) {}

    override fun solveWithInitialGuess(p: PointInfo, pf: PauseFlag?, check: (() -> Unit)?) {}

    override fun plotTypes(): List<String> {
        val list = mutableListOf<String>()
        // "custom" comes first, and only with custom plots; then each modifier's types in order.
        if (model.customPlot.isNotEmpty()) list += "custom"
        model.modifiers.forEach { list += it.addPlotTypes() }
        return list
    }

    companion object : ComponentInstance<NullSolver>(NullSolver::class.java) {
        /**
         * Takes the same input parameters as any Solver.
         */
        override val values: List<InputPattern<*>> = Solver.values
    }
}
