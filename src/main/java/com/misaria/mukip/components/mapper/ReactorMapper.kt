package com.misaria.mukip.components.mapper

import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.species.MoleculeSpecies
import java.math.BigDecimal

/**
 * Passes 2 and the model cast to ReactionModel to Mapper, so a KineticModel that is not a
 * ReactionModel fails with ClassCastException at construction.
 */
abstract class ReactorMapper(model: KineticModel):
    Mapper(2, model as ReactionModel , UninitializedClass(ReactorMapper::class.java, emptyMap())) {
    companion object: ComponentInstance<ReactorMapper>(ReactorMapper::class.java ) {
        /**
         * Reuses Mapper's pattern list unchanged, computed once when the companion loads.
         */
        private val values: List<IntPattern> = Mapper.getValues()
        override fun getValues() : List<IntPattern> {
            return values
        }
    }

    override fun getDescriptors(): List<Descriptor> {
        TODO("Not yet implemented")
    }

    override fun getGrids(): List<GridPoint> {
        TODO("Not yet implemented")
    }


    /**
     * Both intervals are 1.0, so unitWidth and unitHeight are both 1 as BigDecimal.
     */
    private val intervals: List<Double> = listOf(1.0, 1.0)
    val unitWidth: BigDecimal = nToBigDecimal(intervals[0])
    val unitHeight: BigDecimal = nToBigDecimal(intervals[1])

    /**
     * Height is a Double here but a BigDecimal in diffusionRate.
     */
    abstract fun flowRate(sp: MoleculeSpecies, height: Double): BigDecimal
    abstract fun diffusionRate(sp: MoleculeSpecies, height: BigDecimal): BigDecimal
}
