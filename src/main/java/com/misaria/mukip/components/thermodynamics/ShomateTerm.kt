/*
 * Evaluates Shomate heat-capacity fits for gases, either as numbers at one temperature or as
 * symbolic expressions in T, each scaled by EnergyUnits.EUkJmol.scale. On a lookup miss the
 * companion fills a name-keyed map from the JSON5 files in shomateGasSources. shomateExpression
 * takes a gas's ranges, sorts them and joins one chosen expression per range into a piecewise
 * expression. The numeric methods divide T by 1000 themselves, while the expression methods fold
 * that division into their coefficients.
 */
package com.misaria.mukip.components.thermodynamics

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprPiecewise
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.constants.EnergyUnits
import com.misaria.mukip.exception.MKMSetupException
import com.misaria.mukip.loadModule
import com.misaria.mukip.misc.Item
import com.misaria.mukip.misc.json5.Json5
import com.misaria.mukip.species.MoleculeSpecies
import com.misaria.mukip.species.Species
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.ln
import kotlin.math.pow

class ShomateTerm(val tRange: Pair<Double, Double>, val a: Double, val b: Double, val c: Double, val d: Double, val e: Double, val f: Double, val g: Double, val h: Double) {
    /**
     * Reads t as [lower, upper] and p as a to h in order; shorter lists throw.
     */
    constructor(t: List<Double>, p: List<Double>) : this(Pair(t[0], t[1]), p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7])

    fun capacity(t: Double): Double {
        // Shomate coefficients take t in kK, so 298.15 K becomes 0.29815. Like the entropy, Cp comes
        // in J/mol/K, so an extra /1000 gives eV/K.
        val t2 = t / 1000
        return ((a + b * t2 + c * t2.pow(2) + d * t2.pow(3) + e / t2.pow(2))) * EnergyUnits.EUkJmol.scale / 1000
    }

    fun enthalpy(t: Double): Double {
        val t2 = t / 1000.0
        // Unlike Cp and S there is no /1000 here, so the polynomial is read as kJ/mol; the
        // constant term is f minus h.
        return (a * t2 + b * t2.pow(2) / 2 + c * t2.pow(3) / 3 + d * t2.pow(4) / 4 - e / t2 + f - h) * EnergyUnits.EUkJmol.scale
    }

    fun entropy(t: Double): Double {
        val t2 = t / 1000.0
        return (a * ln(t2) + b * t2 + c * t2.pow(2) / 2 + d * t2.pow(3) / 3 - e / 2 / t2.pow(2) + g) * EnergyUnits.EUkJmol.scale / 1000
    }

    fun enthalpyExpression(): AlgebraExpr {
        val scale = EnergyUnits.EUkJmol.scale
        // Each coefficient absorbs the powers of 1000: b t2^2/2 becomes b T^2/2e6, and -e/t2
        // becomes -1000 e/T.
        return ExprVar("T").times(a * scale / 1000.0)
            .plus(ExprVar("T", 2).times(b / 2e6 * scale))
            .plus(ExprVar("T", 3).times(c / 3e9 * scale))
            .plus(ExprVar("T", 4).times(d / 4e12 * scale))
            .minus(ExprVar("T", -1).times(ExprConst(e * 1000.0 * scale)))
            .plus(ExprConst((f - h) * scale))
    }

    fun entropyExpression(): AlgebraExpr {
        val scale = EnergyUnits.EUkJmol.scale
        // ln(T/1000) = ln T - ln 1000, so a ln 1000 moves into the constant. Likewise -e/(2
        // t2^2)/1000 becomes -500 e/T^2.
        return ExprVar("T").ln().times(a * scale / 1000.0)
            .plus(ExprVar("T").times(b * scale / 1e6))
            .plus(ExprVar("T", 2).times(c / 2e9 * scale))
            .plus(ExprVar("T", 3).times(d / 3e12 * scale))
            .minus(ExprVar("T", -2).times(e * 500.0 * scale))
            .plus(ExprConst((g - a * ln(1000.0)) * scale / 1000.0))
    }


    companion object {
        /**
         * Maps a gas name to its ranges. A name loaded again replaces its earlier list.
         */
        private val shomateGasMap = mutableMapOf<String, List<ShomateTerm>>()
        val shomateGasSources = mutableListOf("ShomateGas.json")

        private fun initializeShomateGas() = loadModule(
            Item.same("shomate gas parameters"),
            shomateGasSources,
            shomateGasMap,
            { loadShomateGas(it) }
        )

        fun getShomateGas(gas: String): List<ShomateTerm> {
            // Every miss runs the loader again, so an unknown gas repeats initialization on each
            // call before throwing.
            if (!shomateGasMap.containsKey(gas)) {
                initializeShomateGas()
            }
            return shomateGasMap[gas] ?: throw MKMSetupException(
                "shomate_not_found",
                "Shomate gas parameters of $gas is not found!"
            )
        }

        /**
         * Expects an object mapping each gas name to an array of {T, parameters} entries; a
         * missing key fails on !!. Returns the number of gases read.
         */
        private fun loadShomateGas(content: String): Int {
            val jo = Json5.parseToJson5Element(content).jsonObject
            jo.forEach { gas, terms ->
                shomateGasMap[gas] = terms.jsonArray.map {
                    val T = it.jsonObject["T"]!!.jsonArray.map { t ->
                        t.jsonPrimitive.double
                    }
                    val p = it.jsonObject["parameters"]!!.jsonArray.map { q ->
                        q.jsonPrimitive.double
                    }
                    ShomateTerm(T, p)
                }
            }
            return jo.size
        }
    }
}

/**
 * The Shomate [term] expression of a gas, found by its molecule name and then by its species name. With
 * several temperature ranges, each range holds below its upper bound and the highest one holds above.
 */
fun shomateExpression(species: Species, term: ShomateTerm.() -> AlgebraExpr): AlgebraExpr {
    // A MoleculeSpecies is tried by molecule name first. Only the not-found setup exception falls
    // back to the species name, and a miss there propagates.
    val ranges = (species as? MoleculeSpecies)?.let {
        try {
            ShomateTerm.getShomateGas(it.moleculeName)
        } catch (e: MKMSetupException) {
            null
        }
    } ?: ShomateTerm.getShomateGas(species.name)
    val sorted = ranges.sortedBy { it.tRange.first }
    // With ranges 298-1200 and 1200-6000, the first entry carries 1200 - T and the second is the
    // default. An empty list throws on last().
    return ExprPiecewise(sorted.dropLast(1).map { (ExprConst(it.tRange.second) - ExprVar("T")) to it.term() }, sorted.last().term())
}
