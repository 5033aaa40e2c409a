/*
 * Holds a reaction's initial and final species lists; forEachSpecies visits every initial entry,
 * then every final one, including repeats.
 */
package com.misaria.mukip

data class ReactionLink(val initialStates: List<String>, val finalStates: List<String>) {
    fun forEachSpecies(action: (String) -> Unit) {
        for (it in initialStates) action(it)
        for (it in finalStates) action(it)
    }

    override fun toString(): String {
        return "${initialStates.joinToString()} to ${finalStates.joinToString()}"
    }
}
