/*
 * Sets up a mapper by passing 0 to StandardMapper, and it uses StandardMapper's input patterns
 * unchanged. Its search direction list is empty.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint

class Mapper0D(model: KineticModel, par: UninitializedClass<*>) :
    StandardMapper(0, model, par) {

    override val searchDirections: List<GridPoint> = emptyList()

    /**
     * Ignores the requested count and returns all grids.
     */
    override fun getSamples(sample: Int) = grids

    companion object : ComponentInstance<Mapper0D>(Mapper0D::class.java) {
        override val values: List<InputPattern<*>> = StandardMapper.values
    }
}
