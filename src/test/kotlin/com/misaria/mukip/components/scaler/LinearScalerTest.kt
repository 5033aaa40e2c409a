/*
 * Checks LinearScaler. From per-surface energy tables it fits a scaling formula for each adsorbate
 * against E[O*]. It keeps an exact point per listed surface that holds that surface's own
 * energies. A formula given in the input is used for a species that has no energy on any listed
 * surface. The grid descriptor is E[O*] itself, at a fixed temperature of 500 K.
 */
package com.misaria.mukip.components.scaler

import com.misaria.mukip.exampleModel
import com.misaria.mukip.point.MapPoint
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class LinearScalerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun fitRecoversSlopeAndInterceptAndBuildsExactPoints() {
        // E[CO*] = 0.5 E[O*] - 0.2 on surfaces a, b, c; E[CO-O*] is 0.1 off its line on b
        File(dir, "e.txt").writeText("species\tformation_energy\tsurface\nCO_g\t0\tg\nO2_g\t0\tg\nCO2_g\t-3\tg\n" +
            listOf("a" to -1.0, "b" to -2.0, "c" to -3.0).joinToString("") { (s, o) ->
                "O*\t$o\t$s\nCO*\t${0.5 * o - 0.2}\t$s\nCO-O*\t${0.5 * o + if (s == "b") 0.9 else 0.8}\t$s\n"
            })
        val model = exampleModel(dir) {
            it.replace("co_oxidation_energies.txt", "e.txt").replace("default_site:", "parameter: {temperature: 500}, default_site:")
                .replace("temperature: [[450, 650, 9]]", "\"E[O*]\": [[-3, -1, 3]]")
                .replace("scaler: \"Scaler\"", "scaler: {class: \"LinearScaler\", surfaces: [\"a\", \"b\", \"c\"]}")
        }
        val scaler = model.scaler as LinearScaler
        val f = scaler.scalingFormula[model.species["CO_s"]]!!
        // With E[O*] at 0 the formula gives the intercept -0.2, and with E[O*] at 1 it gives 0.3,
        // so the slope is 0.3 + 0.2 = 0.5.
        assertEquals(-0.2, f.arithmetic(mapOf("E[O*]" to 0.0)).toDouble(), 1e-9)
        assertEquals(0.5, f.arithmetic(mapOf("E[O*]" to 1.0)).toDouble() + 0.2, 1e-9)
        val b = scaler.exactPoints!!["b"]!!.constants
        // an exact point keeps the surface's own energies, not the fitted ones
        assertEquals(-0.1, b["E[CO-O_s]"]!!.toDouble(), 1e-9)
        assertEquals(-2.0, b["E[O_s]"]!!.toDouble(), 1e-9)
    }

    @Test
    fun aFormulaSpeciesWithNoEnergyOnTheListedSurfacesKeepsItsFormula() {
        // CO-O* has its energy only on surface d, which is not listed; its E comes from the formula
        File(dir, "e.txt").writeText("species\tformation_energy\tsurface\nCO_g\t0\tg\nO2_g\t0\tg\nCO2_g\t-3\tg\n" +
            "O*\t-1\ta\nO*\t-2\tb\nCO*\t-1.5\ta\nCO*\t-2\tb\nCO-O*\t-1\td\n")
        val model = exampleModel(dir) {
            // Removing default_thermo leaves every species Frozen, and the temperature is fixed at
            // 500.
            it.replace("co_oxidation_energies.txt", "e.txt").replace(Regex("  default_thermo: .*\n"), "parameter: {temperature: 500},")
                .replace("temperature: [[450, 650, 9]]", "\"E[O*]\": [[-2, -1, 2]]")
                .replace("scaler: \"Scaler\"", "scaler: {class: \"LinearScaler\", surfaces: [\"a\", \"b\"], scaling_formula: {\"CO-O*\": \"E[O*] + 0.5\"}}")
        }
        // The point at E[O*] = -1.5 takes CO-O* from the given formula: -1.5 + 0.5 = -1.0.
        assertEquals(-1.0, model.createPoint(MapPoint(1) { -1.5 }, null).constants["E[CO-O_s]"]!!.toDouble(), 1e-9)
    }
}
