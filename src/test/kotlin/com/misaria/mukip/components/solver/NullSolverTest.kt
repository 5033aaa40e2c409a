/*
 * Runs map_sample on 40 temperatures with NullSolver. The custom plot expressions 2 * T and T / 4
 * must come out at every point, every point must reach the result callback, and the final progress
 * report must be 40 of 40.
 */
package com.misaria.mukip.components.solver

import com.misaria.mukip.exampleModel
import com.misaria.mukip.jpype.PyInteraction
import com.misaria.mukip.point.PointInfo
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.Test
import kotlin.test.assertEquals

class NullSolverTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun mappingGivesTheCustomPlotAtEveryPoint() {
        // Holds the points reported through the result callback; a concurrent set takes additions
        // from any thread without locking.
        val done = ConcurrentHashMap.newKeySet<PointInfo>()
        var progress = 0 to 0
        val pi = PyInteraction(progress = { total, n -> progress = total to n }, result = { done += it })
        // 40 points: more than map_sample seeds, so the rest are reached by expansion
        val model = exampleModel(dir, pi) {
            // Swaps in NullSolver with two custom expressions, and the writer's data_type "TOF"
            // becomes "custom".
            it.replace("[[450, 650, 9]]", "[[450, 650, 40]]").replace("solver: \"SteadyStateSolver\",", "solver: \"NullSolver\", custom_plot: {twoT: \"2 * T\", quarterT: \"T / 4\"},")
                .replace("data_type: \"TOF\"", "data_type: \"custom\"")
        }
        model.mapper.functionsMap["map_sample"]!!(1, emptyList(), null)
        assertEquals(model.gridPoints().toSet(), done)
        assertEquals(40 to 40, progress)
        // NullSolver offers the custom plot as its only plot type.
        assertEquals(listOf("custom"), model.solver.plotTypes())
        for (p in model.gridPoints()) {
            val t = p.parameter.t!!
            // At T = 450, for instance, this expects [900.0, 112.5].
            assertEquals(listOf(2 * t, t / 4), model.getPointData(p, "custom")!!.toList())
        }
    }
}
