package com.misaria.mukip.components.solver

import com.misaria.mukip.minus
import com.misaria.mukip.reduction
import com.misaria.mukip.times
import com.misaria.mukip.components.reaction.Reaction
import com.misaria.mukip.species.Species

/**
 * Returns integer vectors orthogonal to every reaction's net stoichiometry; their dot product with
 * species amounts stays fixed by every reaction. An empty reaction map yields one unit vector per
 * species.
 */
fun findConstraints(species: List<Species>, reactions: Map<String, Reaction>): List<List<Int>> {
    val numSpecies = species.size
    val base = mutableListOf<IntArray>()

    // removes the component of a along b, keeping integer entries
    fun orthogonalization(a: IntArray, b: IntArray): IntArray {
        // Gram-Schmidt step scaled by b·b to avoid fractions: a=(1,0), b=(1,1) gives 2·(1,0) −
        // 1·(1,1) = (1,-1).
        val value = ((b * b) * a - (b * a) * b)
        return value.reduction()
    }

    // orthogonalizes the vector against the base and adds it to the base if anything is left
    fun addToBase(vector: IntArray): IntArray {
        var v = vector
        // Base vectors are mutually orthogonal, so one pass per vector leaves a residue orthogonal
        // to all of them.
        base.forEach { v = orthogonalization(v, it) }
        if (v.any { it != 0 }) {
            base.add(v)
        }
        return v
    }

    for ((_, r) in reactions) {
        val b = IntArray(numSpecies)
        for ((s, count) in r.initialState) {
            // Species not in the list are skipped, so reactions touching only other species add
            // nothing.
            val speciesIndex = species.indexOf(s)
            if (speciesIndex != -1) {
                b[speciesIndex] -= count
            }
        }
        for ((s, count) in r.finalState) {
            val speciesIndex = species.indexOf(s)
            if (speciesIndex != -1) {
                b[speciesIndex] += count
            }
        }
        addToBase(b)
    }

    // the complement of the reaction space gives the conserved combinations
    val restrictions = mutableListOf<IntArray>()
    for (i in 0 until numSpecies) {
        var v = IntArray(numSpecies)
        v[i] = 1
        // Unit vectors are orthogonalized after all reactions, so any nonzero residue lies outside
        // the reaction space; each kept one also joins the base, so later unit vectors are
        // orthogonal to it too.
        v = addToBase(v)
        if (v.any { it != 0 }) {
            restrictions.add(v)
        }
    }

    return restrictions.map { it.toList() }
}
