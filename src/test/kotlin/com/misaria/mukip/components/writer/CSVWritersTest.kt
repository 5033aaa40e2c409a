/*
 * Writes the CSV writers' files after map_sample and reads them back as rows split on ", ". 1D
 * writers give a header of the grid temperatures with one row per TOF gas or per expression. 2D
 * writers give a "pressure\temperature" corner, one column per temperature and one row per
 * pressure. Each row must have a filled cell under every header column.
 */
package com.misaria.mukip.components.writer

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.exampleModel
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CSVWritersTest {
    @TempDir
    lateinit var dir: File

    /** The example with [mapper] (if given) and [writers], solved by map_sample, each writer's file written. */
    private fun solvedModel(mapper: String?, writers: String): KineticModel = exampleModel(dir) {
        (if (mapper == null) it else it.replace(Regex("mapper: \\{.*}},"), "mapper: $mapper,"))
            .replace(Regex("writer: \\[.*]"), "writer: [$writers]")
    }.also {
        // Two threads, after which each writer writes its file.
        it.mapper.functionsMap["map_sample"]!!(2, emptyList(), null)
        it.writers.forEach { w -> w.output() }
    }

    private fun table(name: String) = File(dir, name).readLines().map { it.split(", ") }

    /** The header row, then one row per label, each with a filled cell under every header column. */
    private fun assertShape(t: List<List<String>>, header: List<String>, labels: List<String>) {
        assertEquals(header, t[0])
        assertEquals(labels, t.drop(1).map { it[0] })
        t.drop(1).forEach { assertEquals(header.size, it.size); assertTrue(it.none(String::isBlank), "$it") }
    }

    @Test
    fun oneDimensionalWritersGiveOneColumnPerGridPoint() {
        val model = solvedModel(null, """{class: "CSV1DWriter", output_file: "tof.csv", data_type: "TOF"},
            {class: "CSV1DMultiWriter", output_file: "multi.csv", expressions: {T: "T", theta: "theta[CO_s]"}}""")
        // The nine example temperatures 450.0, 475.0, ..., 650.0 follow the axis name.
        val header = listOf("temperature") + (0..8).map { "${450.0 + 25 * it}" }
        assertShape(table("tof.csv"), header, listOf("CO2_g", "CO_g", "O2_g"))
        // The first TOF row (CO2_g) holds each grid point's first TOF entry in grid order.
        assertEquals(model.gridPoints().map { "${it.tof!![0].toDouble()}" }, table("tof.csv")[1].drop(1))
        assertShape(table("multi.csv"), header, listOf("T", "theta"))
        // The expression T reproduces the header temperatures in its row.
        assertEquals(header.drop(1), table("multi.csv")[1].drop(1))
    }

    @Test
    fun twoDimensionalWritersGiveARowPerSecondAxisValue() {
        solvedModel("""{class: "Mapper2D", descriptors: {temperature: [[450, 650, 3]], pressure: [[1, 2, 2]]}}""",
            """{class: "CSV2DWriter", output_file: "tof.csv", data_type: "TOF", data_name: "CO2_g"},
            {class: "CSV2DCustomWriter", output_file: "custom.csv", expression: "T"}""")
        // [[450, 650, 3]] gives 450, 550 and 650 as columns; [[1, 2, 2]] gives the rows 1.0 and
        // 2.0.
        val header = listOf("pressure\\temperature", "450.0", "550.0", "650.0")
        assertShape(table("tof.csv"), header, listOf("1.0", "2.0"))
        assertShape(table("custom.csv"), header, listOf("1.0", "2.0"))
        // Row 2 is the pressure 2.0 row; expression T gives the column temperatures again.
        assertEquals(header.drop(1), table("custom.csv")[2].drop(1))
    }
}
