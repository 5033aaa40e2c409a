/*
 * Turns one keyed input block into a species in the model. The key is resolved through
 * Species.load, which finds or builds the species. Then the optional block values are applied: the
 * not_virtual flag, the initial concentration, the attribute and expression maps and the
 * thermodynamics mode. setAttributes runs last, after every read value is in place. The companion
 * lists the input patterns used to read the block.
 */
package com.misaria.mukip.species

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.components.thermodynamics.Thermodynamics
import com.misaria.mukip.misc.input_pattern.AlgebraExpressionPattern
import com.misaria.mukip.misc.input_pattern.BooleanPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.DoublePattern
import com.misaria.mukip.misc.input_pattern.EnumClassPattern
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass

class SpeciesAttributes (
    val model: ReactionModel, par: UninitializedClass<*>
) {
    companion object: ComponentInstance<SpeciesAttributes>(SpeciesAttributes::class.java) {
        private val patterns = listOf<InputPattern<*>>(
            AlgebraExpressionPattern("concentration", true, null),
            TypedMapPattern(
                "attributes", true, emptyMap(), DoublePattern("attribute", false, null)
            ),
            TypedMapPattern(
                "expressions", true, emptyMap(), AlgebraExpressionPattern("expression", false, null)
            ),
            BooleanPattern("not_virtual", true, false),
            EnumClassPattern("thermo", true, null, Thermodynamics::class.java)
        )
        override val values get() = patterns
    }
    
    init {
        val keyName = par.keyName!!
        val species = Species.load(keyName, model)
        // The species is stored under its own name, which need not be the key load used; if they
        // match, the same entry is overwritten.
        model.species[species.name] = species
        
        // This can only set the flag, never clear it, so a false here keeps a true already set on
        // a shared species.
        if (par.readValue("not_virtual") as Boolean) {
            species.notVirtual = true
        }
        
        (par.readValue("concentration") as AlgebraExpr?)?.let {
            species.concentration = it
        }
        
        (par.readValue("attributes") as Map<String, Double>).forEach {
            (k, v) -> species.attributes[k] = v
        }
        (par.readValue("expressions") as Map<String, AlgebraExpr>).forEach {
            (k, v) -> species.expressions[k] = v
        }
        (par.readValue("thermo") as Thermodynamics?)?.let {
            species.thermodynamics = it
        }
        
        species.setAttributes()
    }
}
