package com.misaria.mukip.species

import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.components.reaction.Reaction

/**
 * Represents a transition species in the model. The sites that make up the transition species are held
 * as a Map<Site, Int>.
 *
 * @property name ex: "A-B"
 * @property formula chemical formula, ex: "AB"
 * @property site Map of the sites that create the transition species
 * @property charge total charge of the transition species
 *
 */
open class Transition(name: String, formula: String, site: Map<Site, Int>, charge: Int = 0)
    : SurfaceSpecies(name, formula, site, charge) {
    /**
     * The companion registers this class as a species builder; filterAndBuild returns null to
     * decline a definition so another registry can try it.
     */
    companion object : SpeciesRegistry() {
        override val priority: Double = 63.0
        override fun filterAndBuild(
                model: ReactionModel,
                name: String,
                config: String,
                formula: String,
                charge: Int,
                sites: Map<String, Int>): Species? {
            // Only names containing a hyphen, such as "A-B", become transitions.
            return if ('-' in name) {
                // Each site key is loaded from the model and cast to Site; a key naming a non-site
                // species throws ClassCastException.
                val siteSpecies = sites.mapKeys {site ->
                    (Species.load(site.key, model) as Site)
                }
                Transition(name, formula, siteSpecies, charge)
            } else null
        }
    }
    /**
     * Coverage identifiers take the form "theta[A-B]".
     */
    override val id = "theta[$name]"
    var reaction: Reaction? = null
}
