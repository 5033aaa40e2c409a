/*
 * Names the coverage unknowns of a kinetic model: one "theta[...]" entry for each item nAddAllR
 * yields from the adsorbate and site species.
 */
package com.misaria.mukip.components.solver.vars

import com.misaria.mukip.algebra.nAddAllR
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.species.ADSORBATE
import com.misaria.mukip.species.SITE

class CoverageVars(model: KineticModel) : Vars(model) {
    override val name: String
        get() = "coverage"

    /**
     * The getter builds a new list on every read, so it follows the model's current species lists.
     */
    override val vars: List<String>
        get() = mutableListOf<String>().apply {
            val adsorbate = model.species[ADSORBATE]
            val site = model.species[SITE]
            nAddAllR(adsorbate, site).forEach {
                this.add("theta[$it]")
            }
        }
}
