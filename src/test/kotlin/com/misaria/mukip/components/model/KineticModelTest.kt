package com.misaria.mukip.components.model

import com.misaria.mukip.exampleModel
import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternExceptionList
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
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
        assertEquals((0..8).map { 450.0 + 25 * it }, temperatures)
    }

    @Test
    fun badKeysAreAllNamed() {
        val e = assertFailsWith<PatternExceptionList> {
            exampleModel(dir) { it.replace("default_site: \"s\"", "default_site: \"S1\"").replace("scaler: \"Scaler\"", "scaler: 3") }
        }
        assertEquals(2, e.exceptions.size, e.message)
        assertTrue("default_site" in e.message && "scaler" in e.message, e.message)
    }

    @Test
    fun logOnWritesTheLogBesideTheInput() {
        exampleModel(dir) { it.replace("default_site:", "log: \"on\", default_site:") }.closeLogger()
        assertTrue(File(dir, "co_oxidation.log").readText().contains("Loading"))
    }
}
