/*
 * Writes one chosen quantity of the model over a two-dimensional mapper grid as a CSV table. The
 * constructor checks the data type and name against the solver and model and keeps the name's
 * position. output then reads that entry at every grid point and writes a header of first-axis
 * scale values, with each row prefixed by its second-axis scale value.
 */
package com.misaria.mukip.components.writer

import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass

class CSV2DWriter (model: KineticModel, par: UninitializedClass<*>): Writer(model, par) {

    companion object: ComponentInstance<CSV2DWriter>(CSV2DWriter::class.java) {
        override val values: List<InputPattern<*>> = nAddMultiR(Writer.values, arrayOf(
                StringPattern("data_type", false, null),
                StringPattern("data_name", false, null)
        ));
    }

    val dataType: String = par.readValue("data_type") as String;
    val dataName: String = par.readValue("data_name") as String;
    /**
     * Position of dataName within model.getItem(dataType), used to pick that entry out of each
     * point's data list.
     */
    val dataIndex: Int;
    init {
        if (model.mapper.descriptors.size != 2)
            throw java.lang.Exception("Mapper must be 2-dimension for ${CSV2DWriter::class.simpleName}!");
        val p = model.solver.plotTypes();
        if (!p.contains(dataType))
            throw java.lang.Exception("Invalid data type \"$dataType\" in ${CSV2DWriter::class.simpleName}! Please choose from $p");
        val q = model.getItem(dataType);
        if (!q.contains(dataName))
            throw java.lang.Exception("Invalid data name \"$dataName\" in type \"$dataType\" in ${CSV2DWriter::class.simpleName}! Please choose from $q");
        dataIndex = q.indexOf(dataName);
    }

    override fun output() {
        // Cells start as null, so grid positions that gridPoints never reaches are written as
        // empty fields.
        val data = (MutableList(model.mapper.size[1]) { y ->
            MutableList(model.mapper.size[0]) { x ->
                null as Double?;
            }
        });
        model.gridPoints().forEach {
            // A null result from getPointData also leaves the cell empty, without indexing into
            // it.
            data[it.gridPoint!![1]][it.gridPoint!![0]] = model.getPointData(it, dataType)?.get(dataIndex);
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
