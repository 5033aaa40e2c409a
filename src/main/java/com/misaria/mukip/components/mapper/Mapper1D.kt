/*
 * Places grid points on a line, gives each point up to two neighbours and picks evenly spaced
 * sample points along it.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint

class Mapper1D(model: KineticModel, par: UninitializedClass<*>) :
    StandardMapper(1, model, par) {
    override val searchDirections: List<GridPoint> = listOf(GridPoint(-1), GridPoint(1))
    override fun adjacentPoints(g: GridPoint, action: (GridPoint, Int) -> Unit) {
        // Indices 0 and 1 follow the order of searchDirections, and each end point gets only one
        // neighbour.
        if (g[0] > 0) action(GridPoint(g[0] - 1), 0)
        if (g[0] < size[0] - 1) action(GridPoint(g[0] + 1), 1)
    }

    override fun getSamples(sample: Int): List<GridPoint> {
        // Spacing is (size-1)/(sample-1), truncated: size 11 with sample 3 gives 0, 5 and 10. With
        // sample 1 the product is NaN, and toInt turns it into index 0.
        val x = (0 until sample).map { ((size[0].toDouble() - 1) / (sample - 1) * it).toInt() }.toList()
        return x.map { GridPoint(it) }
    }

    companion object : ComponentInstance<Mapper1D>(Mapper1D::class.java) {
        override val values: List<InputPattern<*>> = StandardMapper.values
    }
}
