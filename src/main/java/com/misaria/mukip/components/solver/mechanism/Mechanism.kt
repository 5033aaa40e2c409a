/*
 * Base for a reaction mechanism over a KineticModel; subclasses apply it to a NewtonSolver through
 * implement.
 */
package com.misaria.mukip.components.solver.mechanism

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.solver.NewtonSolver
import com.misaria.mukip.misc.input_pattern.UninitializedClass

abstract class Mechanism(val model: KineticModel, par: UninitializedClass<*>) {
  abstract fun implement(solver: NewtonSolver)
}
