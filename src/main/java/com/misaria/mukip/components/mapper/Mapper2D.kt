/*
 * Places grid points on a rectangle with four neighbour directions along the axes, and samples a
 * regular grid of index pairs.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import kotlin.math.min
import kotlin.math.sqrt

class Mapper2D(model: KineticModel, par: UninitializedClass<*>) :
    StandardMapper(2, model, par) {

    override val searchDirections: List<GridPoint> =
        listOf(GridPoint(-1, 0), GridPoint(1, 0), GridPoint(0, -1), GridPoint(0, 1))

    override fun getSamples(sample: Int): List<GridPoint> {
        // The first axis gets floor(sqrt(sample)) points and the second gets sample divided by
        // that count, each capped by its grid size. A 10 by 10 grid with sample 20 gives 4 by 5.
        val sample1 = min(size[0], sqrt(sample.toDouble()).toInt())
        val sample2 = min(size[1], (sample.toDouble() / sample1).toInt())
        val x = (0 until sample1).map { ((size[0].toDouble() - 1) / (sample1 - 1) * it).toInt() }.toList()
        val y = (0 until sample2).map { ((size[1].toDouble() - 1) / (sample2 - 1) * it).toInt() }.toList()
        // In that example x is 0, 3, 6, 9 and y is 0, 2, 4, 6, 9, and the pairs come out with x as
        // the outer loop, 20 points in all.
        return x.flatMap { i -> y.map { j -> GridPoint(i, j) } }
    }

    companion object : ComponentInstance<Mapper2D>(Mapper2D::class.java) {
        override val values: List<InputPattern<*>> = StandardMapper.values
    }
}
