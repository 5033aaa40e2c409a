/*
 * Adsorbate species are built by the companion registry, which rejects hyphenated names and
 * resolves each site name to a loaded Site; the id has the form theta[name].
 */
package com.misaria.mukip.species

import com.misaria.mukip.components.model.ReactionModel

class Adsorbate(
    name: String,
    formula: String,
    site: Map<Site, Int>,
    charge: Int = 0,
) : SurfaceSpecies(name, formula, site, charge) {
    override val id = "theta[$name]"

    companion object : SpeciesRegistry() {
        override val priority = 64.0

        override fun filterAndBuild(
            model: ReactionModel,
            name: String,
            config: String,
            formula: String,
            charge: Int,
            sites: Map<String, Int>,
        ): Species? {
            // Block hyphenated names
            if ('-' in name) return null
            // The cast throws if a site name loads as anything other than a Site.
            val siteSpecies = sites.mapKeys { (k, _) -> Species.load(k, model) as Site }
            return Adsorbate(name, formula, siteSpecies, charge)
        }
    }
}

val ADSORBATE = Adsorbate::class.java
