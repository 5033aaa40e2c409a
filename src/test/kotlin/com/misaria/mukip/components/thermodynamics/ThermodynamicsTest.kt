package com.misaria.mukip.components.thermodynamics

import com.misaria.mukip.exampleModel
import com.misaria.mukip.point.MapPoint
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ThermodynamicsTest {
    @TempDir
    lateinit var dir: File

    // eV per particle to J/mol
    private val faraday = 96485.33212331001

    @Test
    fun idealGasEntropyOfCOMatchesTheTable() {
        // the example sets IdealGas for every Gas through default_thermo
        val c = exampleModel(dir).createPoint(MapPoint(1) { 298.15 }, null).constants
        // S is per particle in eV/K; times faraday it is J/mol/K, compared with the tabulated
        // 197.7 for CO at 298.15 K.
        assertEquals(197.7, c["S[CO_g]"]!!.toDouble() * faraday, 0.2)
    }

    @Test
    fun perSpeciesShomateInBothRangesAndHSFromAttributes() {
        val model = exampleModel(dir) {
            it.replace("CO_g: {concentration: 0.4}", "CO_g: {concentration: 0.4, thermo: \"Shomate\"}")
                .replace("O2_g: {concentration: 0.2}", "O2_g: {concentration: 0.2, thermo: \"HS\", attributes: {H: 0.1, S: 0.002}}")
        }
        // H(T) - H(298.15 K) of CO in kJ/mol (NIST-JANAF): 21.69 at 1000 K, 93.50 at 3000 K (second range)
        for ((t, h) in listOf(1000.0 to 21.69, 3000.0 to 93.50)) {
            val c = model.createPoint(MapPoint(1) { t }, null).constants
            // H minus E, converted to kJ/mol, is compared with the tabulated increment above
            // 298.15 K; 3000 K falls in the second Shomate range.
            assertEquals(h, (c["H[CO_g]"]!!.toDouble() - c["E[CO_g]"]!!.toDouble()) * faraday / 1000, 0.05)
            // HS takes H and S from the attributes: G = E + 0.1 - T * 0.002, so at 1000 K that is
            // E - 1.9.
            assertEquals(c["E[O2_g]"]!!.toDouble() + 0.1 - t * 0.002, c["G[O2_g]"]!!.toDouble(), 1e-9)
        }
        // Cp of CO at 298.15 K in J/mol/K (NIST-JANAF): 29.14
        assertEquals(29.14, ShomateTerm.getShomateGas("CO").first().capacity(298.15) * faraday, 0.05)
    }

    @Test
    fun vapourLiquidKeepsTheGivenGOfItsGas() {
        // CO2 leaves as a liquid whose G follows the gas's; the gas's G is given
        val model = exampleModel(dir) {
            it.replace("-> CO2_g + 2*", "-> CO2_l + 2*")
                .replace("CO2_g: {concentration: 0.01}", "CO2_g: {concentration: 0.01, attributes: {G: -3.5}}, CO2_l: {concentration: 1, thermo: \"VapourLiquid\", attributes: {E: 0, vapor_pressure: 1}}")
        }
        // With vapor_pressure 1 the liquid's G equals the gas's given -3.5 exactly.
        assertEquals(-3.5, model.createPoint(MapPoint(1) { 500.0 }, null).constants["G[CO2_l]"]!!.toDouble(), 1e-9)
    }
}
