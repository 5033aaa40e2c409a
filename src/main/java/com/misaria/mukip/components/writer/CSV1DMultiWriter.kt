/*
 * Writes a CSV table of user-given expressions evaluated over a one-dimensional grid. Every
 * expression is first evaluated at each grid point from the solver's fine point values. The table
 * is then written with a header row of the descriptor's scale values and one row per expression
 * name. The constructor rejects any mapper that does not have exactly one descriptor.
 */
package com.misaria.mukip.components.writer

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.AlgebraExpressionPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass

class CSV1DMultiWriter(
    model: KineticModel,
    par: UninitializedClass<*>,
) : Writer(model, par) {

    /**
     * Row i of the output uses the i-th key as its label and the i-th value's results as its
     * cells.
     */
    val expr: Map<String, AlgebraExpr> = par.readValue("expressions") as Map<String, AlgebraExpr>

    init {
        if (model.mapper.descriptors.size != 1)
            throw Exception("Mapper must be 1-dimension for CSV1DMultiWriter!")
    }

    companion object: ComponentInstance<CSV1DMultiWriter>(CSV1DMultiWriter::class.java) {
        override val values: List<InputPattern<*>> = Writer.values.nAddMultiR(
            TypedMapPattern("expressions", nullable = false, defaultValue = null,
                AlgebraExpressionPattern("expression", nullable = false, null)))
    }

    override fun output() {
        // again follow a simple structure
        val data = model.gridPoints().map {p ->
            val vars = model.solver.getFinePointValues(p)
            expr.values.map {
                try {
                    // Any exception while evaluating or converting becomes null, which is written
                    // as an empty cell.
                    it.arithmetic(vars, model.solver.expressionDictionary).toDouble()
                } catch (e: Exception) {
                    null
                }
            }
        }
        outputAction {
            // The header starts with the descriptor name, then the scale at each point's first
            // grid index; for example, name "T" with scales 300 and 400 gives "T, 300.0, 400.0".
            it.write(model.gridPoints().joinToString(", ", "${model.mapper.descriptors[0].name}, ", "\n")
            { p1 -> model.mapper.descriptors[0].scales[p1.gridPoint!![0]].toString() })
            val rows = expr.keys.toList()
            // Here p is the point's position in the gridPoints() list, matching the order in which
            // data was built.
            rows.forEachIndexed { i, r ->
                it.write(model.gridPoints().indices.joinToString(", ", "$r, ", "\n")
                { p ->
                    data[p][i]?.toString() ?: ""
                })
            }
        }
    }
}
