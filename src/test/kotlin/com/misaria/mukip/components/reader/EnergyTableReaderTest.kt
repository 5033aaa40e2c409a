/*
 * Writes an energy table file and builds the example model from it. The tests check that unit
 * headers convert energies and frequencies to eV, and that a row whose width differs from the
 * header is refused with its line number somewhere in the exception chain.
 */
package com.misaria.mukip.components.reader

import com.misaria.mukip.exampleModel
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails

class EnergyTableReaderTest {
    @TempDir
    lateinit var dir: File

    /**
     * Writes the table to e.txt and points the example's reader at that file.
     */
    private fun model(table: String) = File(dir, "e.txt").writeText(table).let {
        exampleModel(dir) { it.replace("co_oxidation_energies.txt", "e.txt") }
    }

    @Test
    fun unitsScaleEnergiesAndFrequenciesToEV() {
        val model = model(
            "formation_energy: kJ/mol\nfrequencies: cm-1\n\nspecies\tformation_energy\tfrequencies\n" +
                "CO_g\t0\t[2143]\nO2_g\t0\t[1580]\nCO2_g\t-289.5\t[2349]\nCO*\t-144.7\t[2050]\nO*\t-96.5\t[480]\nCO-O*\t-96.5\t[400]\n"
        )
        val item = model.reader.filterIsInstance<EnergyTableReader>().single().energyItems.first { it.species == "CO2_g" }
        // -289.5 kJ/mol divided by 96.485 kJ/mol per eV gives -3.00046 eV.
        assertEquals(-3.00046, item.formationEnergy.arithmetic().toDouble(), 1e-5)
        // 2349 cm-1 times about 1.2398e-4 eV per cm-1 gives 0.29124 eV.
        assertEquals(0.29124, item.frequencies!!.single(), 1e-5)
    }

    @Test
    fun rowOfWrongWidthIsRefusedWithItsLine() {
        val e = assertFails { model("species\tformation_energy\nCO_g\t0\nO2_g\t0\t[1580]\n") }
        // The message may sit on a wrapped cause, so the messages of the whole cause chain are
        // joined and searched. The third line has three cells against a two-column header.
        assertContains(generateSequence(e) { it.cause }.joinToString { "${it.message}" }, "only has 3. At input file line 3.")
    }
}
