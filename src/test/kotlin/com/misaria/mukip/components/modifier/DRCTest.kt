package com.misaria.mukip.components.modifier

import com.misaria.mukip.exampleModel
import com.misaria.mukip.point.point_data.DRCData
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DRCTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun mapDrcGivesTransitionStateDegreesSummingToOne() {
        val model = exampleModel(dir) {
            it.replace("  writer:", "  modifier: [{class: \"SpeciesEnergyDRCModifier\", species: [\"ts\"], target_tof: [\"CO2_g\"]}],\n  writer:")
        }
        assertTrue("Degree of rate control" in model.solver.plotTypes())
        assertEquals(listOf("CO-O_s to CO2_g"), model.getItem("Degree of rate control"))
        model.mapper.functionsMap["map_sample"]!!(0, emptyList(), null)
        // 0 threads: as many as there are processors, as the front end asks
        model.mapper.functionsMap["map_drc"]!!(0, emptyList(), null)
        // At 650 K the surface reaction limits the rate (at 450 K O2 adsorption, which has no transition state, does).
        val p = model.gridPoints().maxBy { it.constants["T"]!!.toDouble() }
        val drc = model.getPointData(p, "Degree of rate control")!!
        assertEquals(1.0, drc.sum(), 1e-3)
        assertTrue("CO-O_s: 1.00" in p.getPointData<DRCData>("DRC")!!.show(p)!!)
    }
}
