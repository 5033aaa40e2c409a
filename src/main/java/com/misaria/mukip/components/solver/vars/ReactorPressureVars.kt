/*
 * Names one "theta[...]" unknown per gas species, rebuilt on each read and reported under the name
 * "site".
 */
package com.misaria.mukip.components.solver.vars

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.species.GAS

class ReactorPressureVars(model: KineticModel) : Vars(model) {
    override val name: String
        get() = "site"
    override val vars: List<String>
        get() = model.species[GAS].map { "theta[$it]" }
}
