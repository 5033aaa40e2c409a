package com.misaria.mukip.components.mapper

import com.misaria.mukip.exampleModel
import com.misaria.mukip.species.GAS
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class ReactorTest {
    @TempDir
    lateinit var dir: File

    /**
     * Runs map_reactor with [mapper] on the example mechanism at 600 K in a closed reactor (flow_rate must be
     * positive, so a vanishing one) and checks every solved time point against the one before; gives the CO pressures.
     */
    private fun closedReactor(mapper: String): List<Double> {
        val model = exampleModel(dir) {
            it.replace("mapper: {class: \"Mapper1D\", descriptors: {temperature: [[450, 650, 9]]}}",
                "parameter: {T: 600, p: 1, siteDensity: 1e-5}, mapper: {$mapper, volume: 1, area: 1, flow_rate: 1e-20}")
        }
        model.mapper.functionsMap.getValue("map_reactor")(0, emptyList(), null)
        // Index of each gas in the model's gas list, which orders the pressure vector.
        val index = listOf("CO_g", "O2_g", "CO2_g").map { model[GAS].indexOf(model.species[it]) }
        // Only points that carry a rate were solved.
        val points = model.gridPoints().filter { it.tof != null }
        val pressures = points.map { p -> index.map { p.pressure!![it].toDouble() } }
        assertTrue(pressures.size >= 5, "$pressures")
        // In a closed reactor CO and O2 fall and CO2 rises at every step.
        pressures.zipWithNext().forEach { (a, b) -> assertTrue(b[0] < a[0] && b[1] < a[1] && b[2] > a[2], "$a -> $b") }
        // CO and CO2 together must stay at the feed's 0.41.
        pressures.forEach { assertEquals(0.41, it[0] + it[2], 1e-9, "carbon (CO + CO2) in $it") }
        // the rates follow the pressures of each time point
        assertNotEquals(points.first().tof!![index[0]], points.last().tof!![index[0]])
        // The last solved point must sit at the 10 s end of the time descriptor.
        assertEquals(10.0, model.mapper.descriptors[0].scales[points.size - 1], 1e-9, "time of the last point")
        return pressures.map { it[0] }
    }

    // Both mappers integrate the same reactor to 10 s and must end at the same CO pressure.

    @Test
    fun fixedTimeGrid() {
        val co = closedReactor("class: \"Reactor0DMapper\", time: [[0, 10, 6]]")
        // [[0, 10, 6]] gives six time points: 0, 2, 4, 6, 8 and 10 s.
        assertEquals(6, co.size)
        assertEquals(0.3530, co.last(), 2e-4)
    }

    @Test
    fun adaptiveSteps() = assertEquals(0.3530, closedReactor("class: \"MutableReactor0DMapper\", time_limit: 10, grid_limit: 20").last(), 2e-4)
}
