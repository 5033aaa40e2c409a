/*
 * Checks that saving grid-point data to disk and loading it into a fresh model restores the same
 * coverages and TOFs. It also checks that a save which fails partway leaves the earlier data file
 * exactly as it was, byte for byte.
 */
package com.misaria.mukip.components.writer

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.exampleModel
import com.misaria.mukip.point.point_data.DoubleData
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SaveLoadTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun saveThenLoadRestoresCoveragesAndTofs() {
        val model = exampleModel(dir)
        // Runs the mapper's map_sample function so that grid points hold results before anything
        // is saved.
        model.mapper.functionsMap["map_sample"]!!(2, emptyList(), null)
        // Turns each point's coverage and TOF into lists, so that comparing two snapshots compares
        // contents rather than array identity.
        val values = { m: KineticModel -> m.gridPoints().map { it.coverage?.toList() to it.tof?.toList() } }
        val saved = values(model)
        assertTrue(saved.all { it.first != null && it.second != null })
        model.saveData()
        // A second model built on the same directory starts without results, so equal values can
        // only come from the file the first model saved.
        val loaded = exampleModel(dir)
        loaded.loadData()
        assertEquals(saved, values(loaded))
    }

    @Test
    fun aFailedSaveLeavesTheOldFileAsItWas() {
        val model = exampleModel(dir)
        model.saveData()
        val old = File(dir, "co_oxidation.dat").readBytes()
        // With this entry added, the second save throws partway through writing. The test then
        // expects the data file to still match the bytes read before.
        model.pointDataMap["x".repeat(70000)] = DoubleData::class.java // too long for writeUTF
        model.saveData()
        assertContentEquals(old, File(dir, "co_oxidation.dat").readBytes())
    }
}
