package com.misaria.mukip.components.modifier

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.components.modifier.iterator_modifier.IteratorModifier
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.point.PointInfo
import java.math.BigDecimal

/**
 * Hooks into the solver; every hook does nothing by default. The hooks are called from many
 * solver threads at once, so per-solve state belongs in the returned [IteratorModifier].
 */
abstract class Modifier(val model: ReactionModel) {

    /**
     * Edits the solver inputs after the point constants are loaded.
     */
    open fun editInitialValues(p: PointInfo, vars: MutableMap<String, BigDecimal>) {}

    /**
     * Edits the values of a solved point, used for output and custom plots.
     */
    open fun editFineValues(p: PointInfo, vars: MutableMap<String, BigDecimal>) {}

    /**
     * May change vars; a returned [IteratorModifier] is called on each iteration of this solve.
     */
    open fun onSolverStart(
        p: PointInfo,
        initialValue: BDVector,
        vars: MutableMap<String, BigDecimal>,
        source: PointInfo?
    ): IteratorModifier? = null

    /**
     * Called with the solution before it is stored on the point.
     */
    open fun onSolverFinish(p: PointInfo, vars: MutableMap<String, BigDecimal>, coverages: BDVector) {}

    /**
     * Called with the point alone, with no solution to pass.
     */
    open fun onSolverFailed(p: PointInfo) {}

    /**
     * Plot type names this modifier adds; NullSolver's plotTypes lists them after "custom".
     */
    open fun addPlotTypes(): List<String> = emptyList()

    /**
     * Item names of a plot type this modifier adds, or null if the type is not its own.
     */
    open fun getPlotTypeItems(key: String): List<String>? = null

    /**
     * A modifier takes no input parameters of its own.
     */
    companion object : ComponentInstance<Modifier>(Modifier::class.java) {
        override val values: List<InputPattern<*>> = emptyList()
    }
}
