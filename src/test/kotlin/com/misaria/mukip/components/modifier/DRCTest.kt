package com.misaria.mukip.components.modifier

import com.misaria.mukip.exampleModel
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.point_data.DRCData
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.math.abs
import kotlin.math.ln
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DRCTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun mapDrcGivesTransitionStateDegreesSummingToOne() {
        val model = exampleModel(dir) {
            // With species ts the only item is the CO-O_s transition state against the CO2
            // turnover.
            it.replace("  writer:", "  modifier: [{class: \"SpeciesEnergyDRCModifier\", species: [\"ts\"], target_tof: [\"CO2_g\"]}],\n  writer:")
        }
        assertTrue("Degree of rate control" in model.solver.plotTypes())
        assertEquals(listOf("CO-O_s to CO2_g"), model.getItem("Degree of rate control"))
        // map_sample solves the whole grid before the DRC run.
        model.mapper.functionsMap["map_sample"]!!(0, emptyList(), null)
        // 0 threads: as many as there are processors, as the front end asks
        model.mapper.functionsMap["map_drc"]!!(0, emptyList(), null)
        // At 650 K the surface reaction limits the rate (at 450 K O2 adsorption, which has no transition state, does).
        val p = model.gridPoints().maxBy { it.constants["T"]!!.toDouble() }
        val drc = model.getPointData(p, "Degree of rate control")!!
        // The degrees must sum to one within 1e-3.
        assertEquals(1.0, drc.sum(), 1e-3)
        // The summary shows each degree to two decimals.
        assertTrue("CO-O_s: 1.00" in p.getPointData<DRCData>("DRC")!!.show(p)!!)
    }

    @Test
    fun frozenEnergiesGiveTheFiniteDifferenceDrc() {
        // No default_thermo: every species is Frozen, so G = E and no energy depends on T
        val model = exampleModel(dir) {
            it.replace(Regex("  default_thermo: .*\n"), "")
                .replace("  writer:", "  modifier: [{class: \"SpeciesEnergyDRCModifier\", species: [\"all\"], target_tof: [\"CO2_g\"]}],\n  writer:")
        }
        val p = model.getPoint(GridPoint(0))
        assertTrue(model.mapper.solveWithInitialGuess(p))
        // One thread, and only the first grid point.
        model.mapper.functionsMap["map_drc"]!!(1, listOf(GridPoint(0)), null)
        val drc = model.getItem("Degree of rate control").zip(model.getPointData(p, "Degree of rate control")!!.toList()).toMap()
        // -kT d ln TOF / dG[CO*], with G[CO*] shifted by 1 meV through the global constant
        val co2 = model.getItem("TOF").indexOf("CO2_g")
        val tof0 = p.tof!![co2].toDouble()
        val g = p.constants["G[CO_s]"]!!.toDouble()
        // Raises G[CO_s] by 1 meV and solves again to get the finite difference.
        model.solver.updateGlobalConstant("G[CO_s]", (g + 1e-3).toString())
        assertTrue(model.mapper.solveWithInitialGuess(p))
        // kB is in eV/K: fd = -kT ln(TOF' / TOF) / 1e-3.
        val fd = -8.617330266220822e-05 * p.constants["T"]!!.toDouble() * ln(p.tof!![co2].toDouble() / tof0) / 1e-3
        // The degree must be large enough for the comparison to mean something.
        assertTrue(abs(fd) > 0.1, "$fd")
        assertEquals(fd, drc.getValue("CO_s to CO2_g"), 1e-2)
    }
}
