/*
 * Writes one solver data type as a CSV table over a one-dimensional grid. It has a header row of
 * scale values and one row per item that the model reports for that type. The constructor checks
 * the mapper dimension and the data type before any output happens.
 */
package com.misaria.mukip.components.writer

import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass

class CSV1DWriter(
    model: KineticModel,
    par: UninitializedClass<*>,
) : Writer(model, par) {

    /**
     * Must be one of the solver's plotTypes(); the constructor throws otherwise.
     */
    val dataType: String = par.readValue("data_type") as String

    init {
        if (model.mapper.descriptors.size != 1)
            throw Exception("Mapper must be 1-dimension for CSV1DWriter!")

        val types = model.solver.plotTypes()
        if (dataType !in types)
            throw Exception("""Invalid data type "$dataType" in CSV1DWriter! Please choose from $types""")
    }

    companion object: ComponentInstance<CSV1DWriter>(CSV1DWriter::class.java) {
        override val values: List<InputPattern<*>> = Writer.values.nAddMultiR(
            StringPattern("data_type", nullable = false, null))
    }

    override fun output() {
        // one list of values per grid point; missing point data becomes a row of nulls
        val items = model.getItem(dataType)
        val data = model.gridPoints().map {
            // A point with no data gets items.size nulls, so indexing by item i stays in range and
            // those cells are written empty.
            model.getPointData(it, dataType)?.toList() ?: List(items.size) { null }
        }
        outputAction {
            it.write(model.gridPoints().joinToString(", ", "${model.mapper.descriptors[0].name}, ", "\n")
                { p -> model.mapper.descriptors[0].scales[p.gridPoint!![0]].toString() })
            items.forEachIndexed { i, r ->
                it.write(model.gridPoints().joinToString(", ", "$r, ", "\n")
                { p -> data[p.gridPoint!![0]][i]?.toString() ?: "" })
            }
        }
    }
}
