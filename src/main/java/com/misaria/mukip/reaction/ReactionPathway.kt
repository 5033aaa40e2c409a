package com.misaria.mukip.reaction

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.reaction.Reaction
import com.misaria.mukip.species.Gas
import com.misaria.mukip.species.Site
import com.misaria.mukip.species.Species

/**
 * A sequence of reaction steps, each run forward (true) or backward (false).
 */
class ReactionPathway(val model: KineticModel) {
    val reactions: MutableList<Pair<Reaction, Boolean>> = mutableListOf()

    /**
     * Net amount of each surface species the steps have made, i.e. the sum of FS - IS over the steps. Gases
     * (the reservoir) and sites are left out, and so are zero amounts, so two pathways reaching the same
     * surface state compare equal.
     */
    val totalFS: MutableMap<Species, Int> = mutableMapOf()

    /**
     * Net use of each reaction: +1 per forward step, -1 per backward step; zeros are left out.
     */
    val reactionMap: MutableMap<Reaction, Int> = mutableMapOf()

    fun addReaction(r: Reaction, direction: Boolean): ReactionPathway {
        reactions.add(r to direction)
        val sign = if (direction) 1 else -1
        // Example: A + * -> A* run forward adds A* +1. The gas A and the site * are skipped.
        for ((s, n) in r.initialState) if (s !is Gas && s !is Site) add(totalFS, s, -sign * n)
        for ((s, n) in r.finalState) if (s !is Gas && s !is Site) add(totalFS, s, sign * n)
        add(reactionMap, r, sign)
        return this
    }

    private fun <K> add(map: MutableMap<K, Int>, key: K, n: Int) {
        val v = map.getOrDefault(key, 0) + n
        // Removing zeros keeps two pathways with the same net effect equal as maps.
        if (v == 0) map.remove(key) else map[key] = v
    }

    /**
     * The Reaction and Species keys are shared. Only the collections are new.
     */
    fun clone() = ReactionPathway(model).also {
        it.reactions.addAll(reactions)
        it.totalFS.putAll(totalFS)
        it.reactionMap.putAll(reactionMap)
    }

    /**
     * Pathways using the same reactions the same net number of times are one pathway, whatever the order.
     */
    override fun equals(other: Any?) = other is ReactionPathway && reactionMap == other.reactionMap

    /**
     * The hash changes on every addReaction. Add no steps while the pathway is in a hash set or
     * map.
     */
    override fun hashCode() = reactionMap.hashCode()

    override fun toString() = reactions.joinToString(", ") { (r, direction) ->
        if (direction) r.name else "${r.name} (reverse)"
    }
}
