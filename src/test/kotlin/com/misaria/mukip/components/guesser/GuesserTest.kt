/*
 * Checks the guessers against the example model. Each guesser name in the input builds the class
 * of that name, and that class's guess solves a grid point. A guesser that yields nothing hands
 * the point on to the next guesser in the list. The use_lm and mixed_lm solver options solve from
 * an integrated state where plain Newton steps diverge.
 */
package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.exampleModel
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GuesserTest {
    @TempDir
    lateinit var dir: File

    /**
     * Edits the example input so that it uses the given guesser list, a temperature grid that
     * starts at the given temperature, and the given solver entry.
     */
    private fun model(guesser: String, temperature: Int, solver: String = "\"SteadyStateSolver\"") = exampleModel(dir) {
        it.replace("[\"BoltzmannGuesser\", \"AverageGuess\"]", guesser).replace("[[450, 650, 9]]", "[$temperature, 1000]")
            .replace("\"SteadyStateSolver\"", solver)
    }

    @Test
    fun eachGuesserNameBuildsItsOwnClassWhoseGuessSolvesAPoint() {
        for (name in listOf("OriginalDataGuess", "ZeroGuess", "AverageGuess", "RandomGuess", "BoltzmannGuesser", "ODEGuesser")) {
            val model = model("\"$name\"", 900)
            // simpleName must equal the configured name, so a name that maps to another class
            // fails here.
            assertEquals(name, model.guessers.single()::class.simpleName)
            val p = model.gridPoints().first()
            // OriginalDataGuess starts from the point's stored solution, so a two-entry vector of
            // 0.3 is stored first.
            if (name == "OriginalDataGuess") model.solver.setVector(p, BDVector(2) { BigDecimal("0.3") })
            assertTrue(model.mapper.solveWithInitialGuess(p), name)
        }
    }

    @Test
    fun aGuesserThatFindsNothingLeavesTheNextOneItsTurn() {
        // at 450 K Newton steps from the time-integrated state diverge, so ODEGuesser finds nothing
        val model = model("[\"ODEGuesser\", \"BoltzmannGuesser\"]", 450)
        assertTrue(model.mapper.solveWithInitialGuess(model.gridPoints().first()))
    }

    @Test
    fun useLmAndMixedLmSolveWithLevenbergMarquardt() {
        // Newton steps from the integrated state diverge at 450 K; Levenberg-Marquardt steps converge
        for (option in listOf("use_lm", "mixed_lm")) {
            // The solver is given as an object with the class plus one flag, in place of the bare
            // class name.
            val model = model("\"ODEGuesser\"", 450, "{class: \"SteadyStateSolver\", $option: true}")
            assertTrue(model.mapper.solveWithInitialGuess(model.gridPoints().first()), option)
        }
    }
}
