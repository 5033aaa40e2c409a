/*
 * Aqueous species get ids of the form c[name]; the companion registry builds one only when the
 * site map holds exactly one entry, aq with count 1.
 */
package com.misaria.mukip.species

import com.misaria.mukip.components.model.ReactionModel

class Aqua(name: String, config: String = "", formula: String, charge: Int = 0) :
    Fluid(name, config, formula, charge) {
    override val id = "c[$name]"

    companion object : SpeciesRegistry() {
        override val priority = 2.0

        override fun filterAndBuild(
            model: ReactionModel,
            name: String,
            config: String,
            formula: String,
            charge: Int,
            sites: Map<String, Int>,
        ): Species? {
            // Empty or multi-entry maps are rejected first, so first() below cannot throw.
            if (sites.size != 1) return null
            val (site, number) = sites.entries.first()
            if (site == "aq" && number == 1) return Aqua(name, config, formula, charge)
            else return null
        }
    }
}

val AQUA = Aqua::class.java
