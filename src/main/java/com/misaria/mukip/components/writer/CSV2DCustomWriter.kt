/*
 * Writes a two-dimensional CSV table whose cells hold a user-given algebra expression evaluated at
 * each grid point of the model. output fills a grid with one row per second-axis index and one
 * column per first-axis index, then passes the header and rows to the inherited outputAction,
 * which picks the file and opens the writer.
 */
package com.misaria.mukip.components.writer

import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.AlgebraExpressionPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass

class CSV2DCustomWriter (model: KineticModel, par: UninitializedClass<*>): Writer(model, par) {

    companion object: ComponentInstance<CSV2DCustomWriter>(CSV2DCustomWriter::class.java) {
        /**
         * Adds the required expression input to the inherited output_file and overwrite inputs.
         */
        override val values: List<InputPattern<*>> = nAddMultiR(Writer.values, arrayOf(
                AlgebraExpressionPattern("expression", false, null)
        ))
    }

    val expr: AlgebraExpr = par.readValue("expression") as AlgebraExpr;


    override fun output() {
        val data = (MutableList(model.mapper.size[1]) { y ->
            MutableList(model.mapper.size[0]) { x ->
                null as Double?;
            }
        });
        model.gridPoints().forEach {
            // Any exception while evaluating or converting the result leaves the cell null, so it
            // becomes an empty field instead of stopping the whole output.
            data[it.gridPoint!![1]][it.gridPoint!![0]] = try { expr.arithmetic(model.solver.getFinePointValues(it), model.solver.expressionDictionary).toDouble() } catch (e: Exception) { null };
        }
        outputAction { output ->
            output.write(model.mapper.scale[0].joinToString(prefix = "${model.mapper.descriptors[1].name}\\${model.mapper.descriptors[0].name}, ", separator = ", ", postfix = "\n"))
            data.forEachIndexed { idx, item ->
                output.write(
                        item.joinToString(prefix = "${model.mapper.scale[1][idx]}, ", separator = ", ", postfix = "\n") {
                            it?.toString() ?: ""
                        }
                )
            }
        }


    }


}
