/*
 * Supplies a three-axis mapper with its neighbour steps and its sample points, and reuses
 * StandardMapper's settings for input.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import kotlin.math.cbrt
import kotlin.math.min
import kotlin.math.sqrt

class Mapper3D(model: KineticModel, par: UninitializedClass<*>) : StandardMapper(3, model, par) {
    /**
     * Each step moves one index along one axis, in both directions, so no diagonal neighbours are
     * searched.
     */
    override val searchDirections =
        listOf(
            GridPoint(intArrayOf(-1, 0, 0)),
            GridPoint(intArrayOf(+1, 0, 0)),
            GridPoint(intArrayOf(0, -1, 0)),
            GridPoint(intArrayOf(0, +1, 0)),
            GridPoint(intArrayOf(0, 0, -1)),
            GridPoint(intArrayOf(0, 0, +1))
        )

    // Spreads about `sample` points evenly over the grid, roughly the cube root per axis
    override fun getSamples(sample: Int): List<GridPoint> {
        val x = min(size[0], cbrt(sample.toDouble()).toInt())
        // y takes the square root of what is left after x, and z takes the rest, so x*y*z stays
        // near sample: 1000 gives 10, 10, 10 when every axis has at least 10 values.
        val y = min(size[1], sqrt(sample.toDouble() / x).toInt())
        val z = min(size[2], (sample.toDouble() / x / y).toInt())

        // Indices run evenly from 0 to the last index; with 21 values and x = 5 they are 0, 5, 10,
        // 15, 20.
        val xList = (0..<x).map { (((size[0] - 1).toDouble() / (x - 1)) * it).toInt() }
        val yList = (0..<y).map { (((size[1] - 1).toDouble() / (y - 1)) * it).toInt() }
        val zList = (0..<z).map { (((size[2] - 1).toDouble() / (z - 1)) * it).toInt() }
        val g = ArrayList<GridPoint>(xList.size * yList.size * zList.size)
        for (_x in xList)
            for (_y in yList)
                for (_z in zList)
                    g.add(GridPoint(intArrayOf(_x, _y, _z)))
        return g
    }

    companion object : ComponentInstance<Mapper3D>(Mapper3D::class.java) {
        // include all values from StandardMapper
        override val values = StandardMapper.values
    }
}
