/*
 * Declares an abstract mapper base that hands its model to Mapper with the constant 2 and an
 * UninitializedClass built from ReactorMapper with an empty map. Its companion reuses
 * Mapper.values as its patterns. Subclasses supply the two rate calculations, while the unit width
 * and height are fixed at construction from a two-entry list.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.species.MoleculeSpecies
import java.math.BigDecimal

/**
 * Passes 2 and the model to Mapper, with no options of its own.
 */
abstract class ReactorMapper(model: KineticModel):
    Mapper(2, model , UninitializedClass(ReactorMapper::class.java, emptyMap())) {
    companion object: ComponentInstance<ReactorMapper>(ReactorMapper::class.java ) {
        /**
         * Shares the parent's pattern list object rather than declaring a separate set.
         */
        override val values: List<IntPattern> = Mapper.values
    }

    override val descriptors: List<Descriptor> get() {
        TODO("Not yet implemented")
    }

    override val grids: List<GridPoint> get() {
        TODO("Not yet implemented")
    }


    /**
     * Index 0 feeds unitWidth and index 1 feeds unitHeight, so the list needs at least two
     * entries.
     */
    private val intervals: List<Double> = listOf(1.0, 1.0)
    val unitWidth: BigDecimal = nToBigDecimal(intervals[0])
    val unitHeight: BigDecimal = nToBigDecimal(intervals[1])

    abstract fun flowRate(sp: MoleculeSpecies, height: Double): BigDecimal
    abstract fun diffusionRate(sp: MoleculeSpecies, height: BigDecimal): BigDecimal
}
