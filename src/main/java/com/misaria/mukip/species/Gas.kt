/*
 * Gas species get ids of the form p[name]; the companion registry builds one only for a site map
 * with a single entry, g with count 1.
 */
package com.misaria.mukip.species

import com.misaria.mukip.components.model.ReactionModel

// Gases
class Gas(name: String, config: String = "", formula: String, charge: Int = 0) :
        Fluid(name, config, formula, charge) {
    override val id = "p[$name]"

    companion object : SpeciesRegistry() {
        /**
         * At 0.0 this is the lowest priority of the shown registries; only this object can change
         * it.
         */
        override var priority = 0.0
            private set

        override fun filterAndBuild(model: ReactionModel,
                                    name: String,
                                    config: String,
                                    formula: String,
                                    charge: Int,
                                    sites: Map<String, Int>): Species? {
            if (sites.size != 1) return null
            val (site, number) = sites.entries.first()
            if (site == "g" && number == 1) return Gas(name, config, formula, charge)
            else return null
        }
    }
}

val GAS = Gas::class.java
