/*
 * Builds the example kinetic model. Checks its reactions, species and temperature grid, that a
 * "log": "on" option writes a log file next to the input, and that a grid build which throws
 * leaves no non-daemon thread alive.
 */
package com.misaria.mukip.components.model

import com.misaria.mukip.exampleModel
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KineticModelTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun exampleInputBuildsItsSpeciesReactionsAndGrid() {
        val model = exampleModel(dir)
        assertEquals(setOf("CO_ads", "O2_ads", "CO_ox"), model.reactions.keys)
        assertTrue(listOf("CO_g", "O2_g", "CO2_g", "CO_s", "O_s").all { it in model.species.keys }, "${model.species.keys}")
        val temperatures = model.gridPoints().map { model.getParameters(it.gridPoint!!).t!! }.sorted()
        // [[450, 650, 9]] spaces nine temperatures by (650 − 450) / 8 = 25, from 450 up to 650.
        assertEquals((0..8).map { 450.0 + 25 * it }, temperatures)
    }

    @Test
    fun logOnWritesTheLogBesideTheInput() {
        // The logger is closed before the file is read.
        exampleModel(dir) { it.replace("default_site:", "log: \"on\", default_site:") }.closeLogger()
        assertTrue(File(dir, "co_oxidation.log").readText().contains("Loading"))
    }

    @Test
    fun aFailedGridBuildLeavesNoThreadRunning() {
        val before = Thread.getAllStackTraces().keys
        // at 0 K a point's constants are not numbers, so building the grid throws
        assertFails { exampleModel(dir) { it.replace("[[450, 650, 9]]", "[0, 600]") } }
        // the pool's threads are not daemons, so one left running keeps the program from exiting
        (Thread.getAllStackTraces().keys - before).filter { !it.isDaemon }.forEach {
            // Each new non-daemon thread gets up to 5 s to finish before it counts as still
            // running.
            it.join(5000)
            assertFalse(it.isAlive, "${it.name} still runs")
        }
    }
}
