/*
 * For every adsorbate species in the model, builds a simplified expression for its rate of change:
 * the sum over reactions of each stoichiometric coefficient times that reaction's rate variable
 * r[n].
 */
package com.misaria.mukip.components.solver.mechanism

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprAdd
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprMultiply
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.solver.NewtonSolver
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.species.ADSORBATE
import com.misaria.mukip.species.Adsorbate

class MicrokineticMechanism(model: KineticModel, par: UninitializedClass<*>) : Mechanism(model, par) {
  override fun implement(solver: NewtonSolver) {
    val dthetaToDts = model.species[ADSORBATE]!!.map { ads ->
      val list = mutableListOf<AlgebraExpr>()
      // === matches the same adsorbate object; initial-state entries add −coefficient·r[n] and
      // final-state entries add +coefficient·r[n], so consuming 2 of an adsorbate gives −2·r[n].
      model.reactions.forEach { (n, r) ->
        r.initialState.forEach { p ->
          if(p.first === ads) list.add(ExprMultiply(ExprConst(-p.second), ExprVar("r[$n]")))
        }
        r.finalState.forEach { p ->
          if(p.first === ads) list.add(ExprMultiply(ExprConst(p.second), ExprVar("r[$n]")))
        }
      }
      ExprAdd.exprAdd(list).simplify()
    }
    
  }
}
