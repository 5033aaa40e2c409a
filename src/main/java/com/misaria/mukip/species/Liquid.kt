/*
 * Liquid species, with ids l[name], hold their model so they can look up a matching gas; the
 * registry builds one only for a single l site with count 1.
 */
package com.misaria.mukip.species

import com.misaria.mukip.components.model.ReactionModel

class Liquid(name: String,
             config: String = "",
             formula: String,
             charge: Int = 0,
             val model: ReactionModel) :
        Fluid(name, config, formula, charge) {
    override val id = "l[$name]"
    /**
     * Computed once on first access by replacing every _l with _g, e.g. H2O_l looks up H2O_g.
     */
    val gas by lazy { model.species[name.replace("_l", "_g")] }

    companion object : SpeciesRegistry() {
        override val priority = 1.0

        override fun filterAndBuild(model: ReactionModel, name: String, config: String, formula: String, charge: Int,
                                    sites: Map<String, Int>): Species? {
            if (sites.size != 1) return null
            val (site, number) = sites.entries.first()
            if (site == "l" && number == 1)
                return Liquid(name, config, formula, charge, model)
            else return null
        }
    }
}

val LIQUID = Liquid::class.java
