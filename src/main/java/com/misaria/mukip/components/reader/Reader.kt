/*
 * Base for readers that load data from a file: it keeps the model and takes the required
 * input_file setting as inputPath, which subclasses such as EnergyTableReader resolve.
 */
package com.misaria.mukip.components.reader

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass

open class Reader(val model: KineticModel, par: UninitializedClass<*>) {
    val inputPath: String = par.readValue("input_file") as String

    companion object : ComponentInstance<Reader>(Reader::class.java) {
        override val values: List<StringPattern> = listOf(StringPattern("input_file", false, null))
    }
}
