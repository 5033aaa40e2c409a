/*
 * Checks getReactionPathway on the example model, comparing each pathway as a list of reaction
 * names paired with their Boolean flag. It checks the basic CO oxidation route and a variant where
 * product formation is split into extra surface steps. It also checks that a gas amount which is
 * not a multiple of its adsorption step is refused, with the message both thrown and passed to the
 * PyInteraction error callback.
 */
package com.misaria.mukip.reaction

import com.misaria.mukip.exampleModel
import com.misaria.mukip.jpype.PyInteraction
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ReactionPathwayTest {
    @TempDir
    lateinit var dir: File

    /**
     * Reduces each pathway to pairs of reaction name and the Boolean stored with it.
     */
    private fun steps(paths: List<ReactionPathway>) = paths.map { p -> p.reactions.map { (r, d) -> r.name to d } }

    @Test
    fun exampleGivesCoOxidation() {
        val paths = exampleModel(dir).getReactionPathway("2CO_g + O2_g -> 2CO2_g")
        // 2CO_g needs CO_ads twice and O2_g needs O2_ads once, and each CO_ox forms one of the two
        // CO2.
        val order = listOf("CO_ads", "CO_ads", "O2_ads", "CO_ox", "CO_ox")
        assertEquals(listOf(order.map { it to true }), steps(paths))
    }

    @Test
    fun surfaceStepsJoinAdsorptionToDesorptionOnce() {
        val model = exampleModel(dir) {
            // Rewrites the reaction ending in "CO2_g + 2*" to end in "OCO* + *", then adds rot and
            // des, which lead from OCO* to CO2_g.
            it.replace("CO2_g + 2*\"}", "OCO* + *\"}, rot: {reaction: \"OCO* -> CO2*\"}, des: {reaction: \"CO2* -> CO2_g + *\"}")
        }
        // The two CO2 may form in either order: one pathway all the same.
        val uses = mapOf("CO_ads" to 2, "O2_ads" to 1, "CO_ox" to 2, "rot" to 2, "des" to 2).mapKeys { it.key to true }
        // Counting steps instead of comparing their order treats every interleaving of the two CO2
        // as the same. Exactly one pathway is expected.
        assertEquals(listOf(uses), steps(model.getReactionPathway("2CO_g + O2_g -> 2CO2_g")).map { it.groupingBy { s -> s }.eachCount() })
    }

    @Test
    fun gasNotAMultipleOfTheAdsorptionIsRefused() {
        var reported: String? = null
        // Keeps the message, the third argument of the error callback.
        val pi = PyInteraction(error = { _, _, message, _, _ -> reported = message })
        // CO now adsorbs two at a time, so 3 CO_g cannot be split into whole adsorption steps.
        val model = exampleModel(dir, pi) { it.replace("CO_g + * -> CO*", "2CO_g + 2* -> 2CO*") }
        val e = assertFailsWith<Exception> { model.getReactionPathway("3CO_g + O2_g -> 3CO2_g") }
        assertEquals("There are 3 CO_g in reactants, but they adsorb 2 at a time.", e.message)
        // The thrown message and the reported one must match.
        assertEquals(e.message, reported)
    }
}
