/*
 * Covers the input-checking helpers: completion suggestions and declaring-class lookups from the
 * input patterns, and default values of optional patterns. It also covers species-type detection
 * from a name's suffix, validation of expressions in p, and the loose JSON5 decoder. That decoder
 * gives key paths and source ranges even for unfinished text, and pattern errors use those same
 * paths, so an error can be traced back to its place in the input file.
 */
package com.misaria.mukip.misc

import com.misaria.mukip.MuKiPUtils
import com.misaria.mukip.components.mapper.Mapper
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.solver.NullSolver
import com.misaria.mukip.components.solver.Solver
import com.misaria.mukip.exampleModel
import com.misaria.mukip.misc.input_pattern.ComponentInputPattern
import com.misaria.mukip.misc.input_pattern.StringChoicesPattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternExceptionList
import com.misaria.mukip.misc.json5.Json5LooseDecoder
import com.misaria.mukip.misc.json5.SourceRange
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class InputChecksTest {
    @TempDir
    lateinit var dir: File

    /**
     * Shared input with Mapper1D as the mapper and SteadyStateSolver as the solver. Because use_lm
     * is already set, solver completions are expected to leave it out.
     */
    private val json = MuKiPUtils.genJsonElement("{mapper: {class: 'Mapper1D'}, solver: {class: 'SteadyStateSolver', use_lm: true}}")

    /**
     * A completion item's "label" is either a primitive or an object holding its own "label"; the
     * inner one is taken in that case. A null array throws.
     */
    private fun labels(a: JsonArray?) = a!!.map { (it.jsonObject["label"]!!.let { l -> (l as? JsonObject)?.get("label") ?: l }).jsonPrimitive.content }

    @Test
    fun completionListsMapperClassesAndTheMissingKeysOfASolver() {
        val mappers = listOf("Mapper0D", "Mapper1D", "Mapper2D", "Mapper3D", "GasReactorMapper", "Reactor0DMapper", "MutableReactor0DMapper")
        assertEquals(mappers, labels(KineticModel.pattern.getCompletion("mapper.class", json)))
        // The same names, in the same order, come from the registered Mapper components once the
        // package prefix is stripped, so completion follows the registry order.
        assertEquals(mappers, MuKiPUtils.getComponentNames("Mapper").map { it.substringAfterLast('.') })
        // a map the last parsed input lacks still gets its values
        assertTrue("IdealGas" in labels(KineticModel.pattern.getCompletion("default_thermo.Gas", json)))
        val typed = "{mapper: {class: 'Mapper1D'}, solver: {class: 'SteadyStateSolver', use_lm: true, e"
        // readRange returns a pair whose first part maps key paths to ranges. The key still being
        // typed comes last and is marked with the "$k" suffix.
        val path = Json5LooseDecoder(typed).readRange().first.keys.last()
        assertEquals("solver.e\$k", path)
        // The typed "e" does not filter the list, since norm and mixed_lm are in it. use_lm,
        // already given in the input, is absent.
        assertEquals(
            listOf("error_threshold", "norm", "expressions", "use_double", "mixed_lm", "extra_variables", "extra_equations"),
            labels(KineticModel.pattern.getCompletion(path, json))
        )
    }

    @Test
    fun classPathNamesTheClassThatDeclaresTheKey() {
        // The path names the class that declares the key, not the chosen class. descriptors comes
        // from StandardMapper although Mapper1D is chosen, and error_threshold comes from Solver
        // although SteadyStateSolver is chosen.
        assertEquals(true to "StandardMapper.descriptors", KineticModel.pattern.getClassPath("mapper.descriptors", json))
        assertEquals(true to "ReactionModel.default_thermo.Gas", KineticModel.pattern.getClassPath("default_thermo.Gas", json))
        assertEquals(true to "Solver.error_threshold", KineticModel.pattern.getClassPath("solver.error_threshold", json))
        // The "$k" suffix of a key still being typed is kept in the returned path.
        assertEquals(true to "SteadyStateSolver.extra_variables\$k", KineticModel.pattern.getClassPath("solver.extra_variables\$k", json))
    }

    @Test
    fun mapKeyWithItsOwnPatternCompletesAndResolvesThroughIt() {
        // The "*" pattern is given as a Solver component and a separate "mapper" pattern as a
        // Mapper component. The test expects the key "mapper" to be completed and resolved through
        // the Mapper pattern.
        val map = TypedMapPattern(
            "m", true, emptyMap<String, Any>(), ComponentInputPattern("*", false, null, Solver::class.java),
            ComponentInputPattern("mapper", false, null, Mapper::class.java)
        )
        assertEquals(MuKiPUtils.getComponentNames("Mapper").map { it.substringAfterLast('.') }, labels(map.getCompletion("mapper", null)))
        assertEquals(true to "Mapper1D.class", map.getClassPath("mapper.class", MuKiPUtils.genJsonElement("{mapper: {class: 'Mapper1D'}}")))
    }

    @Test
    fun optionalPatternsReadAGivenValueAndDefaultAMissingOne() {
        // A plain string is enough for a component pattern: "NullSolver" resolves to that class.
        assertEquals<Class<*>>(NullSolver::class.java, ComponentInputPattern("solver", true, null, Solver::class.java).getValue(JsonPrimitive("NullSolver"))!!.clazz)
        // An optional choices pattern given no value yields null.
        assertNull(StringChoicesPattern("mode", true, null, "on", "off").getValue(null))
    }

    @Test
    fun speciesTypeOfEachKindOfName() {
        val names = listOf("CO_g", "H2O_l", "Na:+_aq", "CO_s", "CO*", "s", "CO")
        // _g, _l, _aq and _s give gas, liquid, aqua and solid. A trailing "*" also counts as
        // solid, a bare "s" is a site, and a name with no marker gives null.
        assertEquals(listOf("gas", "liquid", "aqua", "solid", "solid", "site", null), names.map { MuKiPUtils.speciesType(it) })
    }

    @Test
    fun expressionMayUseOnlyP() {
        // Success is reported by the returned string "pass". Any other text means the expression
        // was refused, as happens when it uses a variable other than p.
        assertEquals("pass", MuKiPUtils.isValidateExpression("2 * p + 1"))
        assertNotEquals("pass", MuKiPUtils.isValidateExpression("p * q"))
    }

    @Test
    fun looseDecoderGivesKeyPathAndRangeInsideAnUnfinishedString() {
        // Offsets in this text: the quote before Ste is at 9, the newline at 13, the double quote
        // at 16, and the text ends at 21. So the broken value spans 9 to 13, with the end
        // exclusive, and the unfinished key "mapp" spans from its quote to the end.
        val ranges = Json5LooseDecoder("{solver: 'Ste\n, \"mapp").readRange().first
        assertEquals(SourceRange(9, 13), ranges["solver"])
        assertEquals(SourceRange(16, 21), ranges["mapp\$k"])
        // A key quote with nothing after it at the top level gets the bare path "$k", covering
        // just the quote from 7 to 8.
        assertEquals(SourceRange(7, 8), Json5LooseDecoder("{a: 1, \"").readRange().first["\$k"])
    }

    @Test
    fun patternErrorsCarryTheKeyPathsOfTheDecoder() {
        val reader = "reader: [{class: \"EnergyTableReader\", input_file: \"co_oxidation_energies.txt\"}"
        val e = assertFailsWith<PatternExceptionList> {
            // Adds a second reader, "Nope", which is not registered, and replaces the guesser
            // array with the number 7, so that two separate pattern errors arise.
            exampleModel(dir) { it.replace(reader, "$reader, \"Nope\"").replace("guesser: [\"BoltzmannGuesser\", \"AverageGuess\"]", "guesser: 7") }
        }
        // Both errors arrive together in one list instead of stopping at the first. The second
        // array element is addressed as "$1".
        assertEquals(
            listOf("reader.\$1: Class Nope is not a registered Reader. Please choose from [EnergyTableReader]", "guesser: should be a json object or a string. Or input a json array of Guesser."),
            e.exceptions.map { it.message }
        )
        // The file read here is the altered input, since it is expected to contain "Nope" and 7.
        val text = File(dir, "co_oxidation.json5").readText()
        val ranges = Json5LooseDecoder(text).readRange().first
        // Decoding the same text again and slicing by the error paths gives exactly the offending
        // values, so each error message can point at its source.
        assertEquals(listOf("\"Nope\"", "7"), listOf("reader.\$1", "guesser").map { ranges[it]!!.let { r -> text.substring(r.start, r.end) } })
    }
}
