/*
 * Solves gas-only mechanisms with GasPhaseEquilibriumSolver at 2 bar, at 300 and 400 K. It checks
 * that the partial pressures sum to the total pressure, that each reaction meets its equilibrium
 * ratio exp(-ΔE/kT), and that element-like units keep the feed's proportions. One case runs
 * through map_sample and the other calls the solver directly.
 */
package com.misaria.mukip.components.solver

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.jpype.PyInteraction
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.math.exp
import kotlin.test.Test
import kotlin.test.assertEquals

class GasPhaseEquilibriumTest {
    @TempDir
    lateinit var dir: File

    /**
     * Solves the gases at p = 2 bar and T = 300, 400 K, by map_sample from AverageGuess or else from the feed, and
     * calls [check] with kT and the "pressure" results by gas.
     */
    private fun solve(reactions: String, feed: String, energies: String, map: Boolean, check: (Double, Map<String, Double>) -> Unit) {
        File(dir, "e.txt").writeText("species\tformation_energy\n$energies")
        val input = File(dir, "in.json5")
        // A minimal input: one parameter p, the given reactions and feed, a two-point temperature
        // grid, AverageGuess and the table just written.
        input.writeText("""{parameter: {p: 2}, reactions: {$reactions}, species: {$feed}, scaler: "Scaler",
            mapper: {class: "Mapper1D", descriptors: {temperature: [[300, 400, 2]]}}, guesser: ["AverageGuess"],
            reader: [{class: "EnergyTableReader", input_file: "e.txt"}], solver: "GasPhaseEquilibriumSolver"}""")
        val model = KineticModel.reactionModel(input.readText(), input.path, PyInteraction())
        if (map) model.mapper.functionsMap["map_sample"]!!(1, emptyList(), null)
        else model.gridPoints().forEach { model.solver.solveWithInitialValue(it, BDVector(0)) }
        assertEquals(2, model.gridPoints().size)
        for (p in model.gridPoints()) {
            val x = model.getPointData(p, "pressure")!!
            // The partial pressures must add up to the total of 2 bar.
            assertEquals(2.0, x.sum(), 1e-12)
            // kT in eV: the Boltzmann constant in eV/K times T.
            check(8.617330266220822e-05 * p.parameter.t!!, model.getItem("pressure").zip(x.toList()).toMap())
        }
    }

    @Test
    fun oneReactionReachesItsEquilibriumAtTheTotalPressure() = solve(
        "r: {reaction: \"A_g <-> B_g\"}",
        "A_g: {concentration: 0.6}, B_g: {concentration: 0.2}, N_g: {concentration: 0.2, not_virtual: true}",
        "A_g\t0.0\nB_g\t-0.02\nN_g\t0.0\n", true
    ) { kT, x ->
        assertEquals(exp(0.02 / kT), x["B_g"]!! / x["A_g"]!!, 1e-12)
        // the molecule count is kept, so the inert keeps its share of the feed
        assertEquals(0.4, x["N_g"]!!, 1e-12)
    }

    @Test
    fun twoCoupledReactionsSatisfyBothEquilibriaAndTheBalances() = solve(
        "r1: {reaction: \"A_g + B_g <-> C_g\"}, r2: {reaction: \"C_g + D_g <-> E_g\"}",
        "A_g: {concentration: 0.4}, B_g: {concentration: 0.2}, C_g: {concentration: 0.1}, D_g: {concentration: 0.2}, E_g: {concentration: 0.1}",
        "A_g\t0.0\nB_g\t0.0\nC_g\t-0.05\nD_g\t0.0\nE_g\t-0.03\n", false
    ) { kT, x ->
        val (a, b, c, d, e) = listOf("A_g", "B_g", "C_g", "D_g", "E_g").map { x[it]!! }
        // r1 lowers the energy by 0.05 eV, so c / (ab) = exp(0.05 / kT).
        assertEquals(exp(0.05 / kT), c / (a * b), 1e-9)
        // r2 changes the energy by -0.03 − (-0.05) = +0.02 eV, so its ratio is exp(-0.02 / kT).
        assertEquals(exp(-0.02 / kT), e / (c * d), 1e-9)
        // the A, B and D units keep the feed's proportions 0.6 : 0.4 : 0.3
        assertEquals(0.4 / 0.6, (b + c + e) / (a + c + e), 1e-12)
        // The feed holds A units 0.4 + 0.1 + 0.1 = 0.6, B units 0.2 + 0.1 + 0.1 = 0.4 and D units
        // 0.2 + 0.1 = 0.3; the factor of total pressure cancels in each ratio.
        assertEquals(0.3 / 0.6, (d + e) / (a + c + e), 1e-12)
    }
}
