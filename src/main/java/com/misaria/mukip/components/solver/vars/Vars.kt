/*
 * Base for a named list of solver unknown names tied to one model.
 */
package com.misaria.mukip.components.solver.vars

import com.misaria.mukip.components.model.KineticModel

abstract class Vars(val model: KineticModel) {
    abstract val name: String
    abstract val vars: List<String>
}
