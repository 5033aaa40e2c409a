/*
 * Drives the mapper's functions on edited example inputs. map_sample solves every point of a 1D
 * grid and reports progress and results through PyInteraction callbacks. Setting the mapper flag
 * to terminate stops the job, and map_expand spreads out from solved seed points over a 2D grid.
 * Point queries give custom plots, selectivity, current and energies. Global constant updates and
 * deletions reach the points. A site that is never empty keeps its full total, and extra equations
 * are solved together with the coverages.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.exampleModel
import com.misaria.mukip.jpype.PyInteraction
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.point.point_data.BDVectorData
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MappingTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun mapSampleSolvesEveryPointWithSitesAndCarbonBalanced() {
        // Filled by the result callback, which may be called from more than one of the mapper's
        // threads; mutableSetOf is not thread safe, so each addition is synchronized.
        val solved = mutableSetOf<PointInfo>()
        var progress = 0 to 0
        val pi = PyInteraction(progress = { total, done -> progress = total to done }, result = { synchronized(solved) { solved += it } })
        // [[500, 600, 5]] gives five temperatures: 500, 525, 550, 575 and 600.
        val model = exampleModel(dir, pi) { it.replace("[[450, 650, 9]]", "[[500, 600, 5]]") }
        // The first argument is the number of threads.
        model.mapper.functionsMap["map_sample"]!!(2, emptyList(), null)
        assertEquals(model.gridPoints().toSet(), solved)
        // The last progress report must be (total, done) = (5, 5).
        assertEquals(5 to 5, progress)
        val fluids = model.getItem("TOF")
        for (p in model.gridPoints()) {
            assertTrue(model.solver.validPointValue(p), "$p")
            // On site s, the coverages plus the vacancy must make exactly 1.
            assertEquals(1.0, p.coverage!!.toDoubleArray().sum() + model.calcVacancy(p)!!.getValue("s"), 1e-12)
            val tof = fluids.zip(model.getPointData(p, "TOF")!!.toList()).toMap()
            assertTrue(tof.getValue("CO2_g") > 0)
            // Carbon balance: the CO consumed equals the CO2 made, so the two rates cancel to
            // within 1e-9 of the CO2 rate.
            assertEquals(0.0, tof.getValue("CO_g") + tof.getValue("CO2_g"), 1e-9 * tof.getValue("CO2_g"))
        }
    }

    @Test
    fun terminatingTheMapperFlagStopsTheJob() {
        // lateinit so that the result callback, built before the model exists, can reach the
        // model's mapper.
        lateinit var model: KineticModel
        // The results may arrive from two threads, so the count is atomic and exactly one callback
        // sees the value 2.
        val solved = AtomicInteger()
        val pi = PyInteraction(result = { if (solved.incrementAndGet() == 2) model.mapper.flag.terminate() })
        // 30 points, so a job stopped after the second result must leave most of them unsolved.
        model = exampleModel(dir, pi) { it.replace("[[450, 650, 9]]", "[[450, 650, 30]]") }
        model.mapper.functionsMap["map_sample"]!!(2, emptyList(), 2)
        // Fewer than 10 of the 30 points may hold a valid value.
        assertTrue(model.gridPoints().count { model.solver.validPointValue(it) } < 10)
    }

    @Test
    fun mapExpandFromOneSolvedPointReachesThe2DGrid() {
        val model = exampleModel(dir) {
            // This gives a 3 × 3 grid: temperatures 500, 550 and 600, and pressures 0.5, 1.25 and
            // 2. The CO concentration scales with p, and the writer lines are removed.
            it.replace("Mapper1D", "Mapper2D").replace("[[450, 650, 9]]", "[[500, 600, 3]], pressure: [[0.5, 2, 3]]")
                .replace("concentration: 0.4", "concentration: \"0.4*p\"").replace(Regex("writer: .*\n"), "")
        }
        // The centre of the 3 × 3 grid, solved first so that map_expand has a seed.
        val seed = GridPoint(1, 1)
        assertTrue(model.mapper.solveWithInitialGuess(model.getPoint(seed)))
        model.mapper.functionsMap["map_expand"]!!(2, listOf(seed), null)
        assertTrue(model.gridPoints().all { model.solver.validPointValue(it) })
        // the CO pressure changes the rate, so each point was solved for its own conditions
        assertEquals(9, model.gridPoints().map { it.tof!![0] }.distinct().size)
    }

    @Test
    fun mapExpandStillLeadsOnFromAPointThatFirstFailedFromOneSide() {
        // without bisection the step from 900 K down to 400 K fails, so (0, 1) fails from (1, 1) before (0, 2)
        // solves it; (0, 0), which also fails from 900 K, can then be reached only from (0, 1)
        val model = exampleModel(dir) {
            // The temperature axis becomes [400, 900] next to the three pressures, and max_bisect
            // 0 turns bisection off.
            it.replace("Mapper1D", "Mapper2D").replace("[[450, 650, 9]]}}", "[400, 900], pressure: [[0.5, 2, 3]]}, max_bisect: 0}")
                .replace(Regex("writer: .*\n"), "")
        }
        val seeds = listOf(GridPoint(1, 1), GridPoint(0, 2))
        seeds.forEach { assertTrue(model.mapper.solveWithInitialGuess(model.getPoint(it))) }
        // Expansion from both seeds on a single thread.
        model.mapper.functionsMap["map_expand"]!!(1, seeds, null)
        assertTrue(model.gridPoints().all { model.solver.validPointValue(it) })
    }

    @Test
    fun pointQueriesGiveCustomPlotSelectivityCurrentAndEnergies() {
        val model = exampleModel(dir) {
            // Adds carbon selectivity tracking and two custom plot expressions. The next edits
            // give the reaction two electrons and site s a density of 2e-5.
            it.replace("default_site:", "selectivity_tracking: [\"C\"], custom_plot: {rate: \"r[CO_ox]\", filled: \"theta[CO_s] + theta[O_s]\"}, default_site:")
                .replace("CO2_g + 2*\"", "CO2_g + 2* + 2ele\"").replace("CO2_g: {", "s: {attributes: {density: 2e-5}}, CO2_g: {")
        }
        val p = model.gridPoints().first()
        assertTrue(model.mapper.solveWithInitialGuess(p))
        assertTrue(listOf("selectivity", "custom", "current density").all { it in model.solver.plotTypes() })
        assertEquals(listOf("rate", "filled"), model.getItem("custom"))
        val (rate, filled) = model.getPointData(p, "custom")!!.toList()
        // The custom rate r[CO_ox] must equal the CO2 turnover.
        assertEquals(p.tof!![model.getItem("TOF").indexOf("CO2_g")].toDouble(), rate, 1e-9 * rate)
        // The filled fraction is 1 minus the vacancy of s.
        assertEquals(1 - model.calcVacancy(p)!!.getValue("s"), filled, 1e-12)
        assertEquals(listOf("CO2_g", "CO_g"), model.getItem("selectivity"))
        // Of the tracked carbon, all of it leaves as CO2 and none as CO.
        assertEquals(listOf(1.0, 0.0), model.getPointData(p, "selectivity")!!.toList())
        // Two electrons per CO_ox event give a current of twice the rate; the current density
        // multiplies that by the site density 2e-5, the Faraday constant and 0.1.
        assertEquals(2 * rate, model.getPointData(p, "current")!!.single(), 1e-9 * rate)
        assertEquals(2 * rate * 2e-5 * 96485.33212331001 * 0.1, model.getPointData(p, "current density")!!.single(), 1e-9 * rate)
        val g = p.getEnergyList().getValue("G[CO_s]")
        model.solver.updateGlobalConstant("E[CO_s]", "-2")
        // G[CO_s] follows E one to one, so the new E of -2 lies 0.5 below the old E.
        assertEquals(g - 0.5, p.getEnergyList().getValue("G[CO_s]"), 1e-12)
    }

    @Test
    fun globalConstantUpdatesAndDeletionsReachThePoints() {
        // no default_thermo: every species is Frozen, so G, dG and Ga fold into global constants built from E
        val model = exampleModel(dir) { it.replace(Regex("  default_thermo: .*\n"), "") }
        val p = model.gridPoints().first()
        model.solver.updateGlobalConstant("E[CO_s]", "-2")
        assertEquals(-2.0, p.constants["G[CO_s]"]!!.toDouble())
        assertEquals(-2.0, p.constants["dG[CO_ads]"]!!.toDouble())
        model.solver.updateGlobalConstant("x", "1")
        // An empty expression deletes the constant, so x must be gone from the point.
        model.solver.updateGlobalConstant("x", "")
        assertFalse("x" in p.constants)
    }

    @Test
    fun aSiteThatIsNeverEmptyKeepsItsFullTotal() {
        // site t only trades O for CO, so the solver derives O_t instead of an empty t
        File(dir, "t.txt").writeText(
            "reference: CO_g, O2_g\nformation_energy: eV\nfrequencies: cm-1\n\nspecies\tformation_energy\tfrequencies\n" +
                "CO_t\t-1.2\t[2050, 420, 360]\nO_t\t-1.1\t[480, 420, 400]\n"
        )
        val model = exampleModel(dir) {
            // The reaction CO_x swaps CO and O between site s and site t, so site t only ever
            // holds CO_t or O_t. The temperature axis becomes [900, 1000], and AverageGuess is
            // dropped from the guessers.
            it.replace("CO_ox: {", "CO_x: {reaction: \"CO* + O_t -> CO_t + O*\"}, CO_ox: {").replace("[[450, 650, 9]]", "[900, 1000]")
                .replace("reader: [", "reader: [{class: \"EnergyTableReader\", input_file: \"t.txt\"}, ").replace(", \"AverageGuess\"", "")
        }
        val p = model.gridPoints().first()
        assertTrue(model.mapper.solveWithInitialGuess(p))
        val coverage = model.getItem("coverage").zip(p.coverage!!.toDoubleArray().toList()).toMap()
        // Site t has no vacancy in the sum: CO_t and O_t alone fill it.
        assertEquals(1.0, coverage.getValue("CO_t") + coverage.getValue("O_t"), 1e-12)
        assertEquals(1.0, coverage.getValue("CO_s") + coverage.getValue("O_s") + model.calcVacancy(p)!!.getValue("s"), 1e-12)
    }

    @Test
    fun anExtraEquationIsSolvedWithTheCoverages() {
        val model = exampleModel(dir) {
            // The extra equation x - tof[CO2_g] = 0 makes the solved x equal the CO2 turnover.
            it.replace("solver: \"SteadyStateSolver\"", "solver: {class: \"SteadyStateSolver\", extra_variables: [\"x\"], extra_equations: [\"x - tof[CO2_g]\"]}")
        }
        val p = model.gridPoints().last()
        // the Boltzmann guess holds the coverages only, so x starts at 1
        model.guessers.first().forEachInitialGuess(p) { _, guess -> model.solver.solveWithInitialValue(p, guess join BDVector(1) { BigDecimal.ONE }); true }
        val x = p.getPointData<BDVectorData>("extra")!!.value.single().toDouble()
        // The stored extra value must match the CO2 turnover to within 1e-9 of x.
        assertEquals(p.tof!![model.getItem("TOF").indexOf("CO2_g")].toDouble(), x, 1e-9 * x)
    }
}
