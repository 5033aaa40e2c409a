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
        val done = ConcurrentHashMap.newKeySet<PointInfo>()
        val model = exampleModel(dir, PyInteraction(result = { done += it })) {
            it.replace("solver: \"SteadyStateSolver\",", "solver: \"NullSolver\", custom_plot: {twoT: \"2 * T\", quarterT: \"T / 4\"},")
                .replace("data_type: \"TOF\"", "data_type: \"custom\"")
        }
        model.mapper.functionsMap["map_sample"]!!(1, emptyList(), null)
        assertEquals(model.gridPoints().toSet(), done)
        assertEquals(listOf("custom"), model.solver.plotTypes())
        for (p in model.gridPoints()) {
            val t = p.parameter.t!!
            assertEquals(listOf(2 * t, t / 4), model.getPointData(p, "custom")!!.toList())
        }
    }
}
