/*
 * Builders that Species.load tries on a parsed name; each returns a species or null to pass the
 * name on.
 */
package com.misaria.mukip.species

import com.misaria.mukip.components.model.ReactionModel

abstract class SpeciesRegistry : Comparable<SpeciesRegistry> {
    abstract val priority: Double
    
    /**
     * Orders registries by ascending priority.
     */
    override fun compareTo(other: SpeciesRegistry): Int {
        return priority.compareTo(other.priority)
    }
    
    abstract fun filterAndBuild (
        model: ReactionModel, name: String, config: String, formula: String,
        charge: Int, sites: Map<String, Int>
    ): Species?
}
