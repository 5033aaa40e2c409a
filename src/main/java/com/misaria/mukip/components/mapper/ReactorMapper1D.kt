/*
 * Concrete ReactorMapper that forwards its model to the base constructor and overrides both rate
 * methods.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.species.MoleculeSpecies
import java.math.BigDecimal

class ReactorMapper1D(model: KineticModel) : ReactorMapper(model) {
    override fun flowRate(sp: MoleculeSpecies, height: Double): BigDecimal {
        TODO("Not yet implemented")
    }

    override fun diffusionRate(sp: MoleculeSpecies, height: BigDecimal): BigDecimal {
        TODO("Not yet implemented")
    }

}
