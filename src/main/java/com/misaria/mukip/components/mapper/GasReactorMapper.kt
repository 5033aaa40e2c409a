/*
 * Builds a gas-phase reactor mapper whose transport rates are fixed once, at construction. The
 * init block takes pressure from the model's first grid point and temperature from fixedPars, then
 * reads the flow rate from the input. It computes one free path from the total gas concentration,
 * finds a mass for every gas species and turns each mass into a constant diffusivity. flowRate and
 * diffusionRate then only scale these stored values by the grid's unit width or height.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.toMap
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.thermodynamics.getMolecule
import com.misaria.mukip.misc.ReactionParameter
import com.misaria.mukip.misc.input_pattern.BigDecimalPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.species.Gas
import com.misaria.mukip.species.GAS
import com.misaria.mukip.species.MoleculeSpecies

import java.math.BigDecimal
import kotlin.math.PI
import kotlin.math.sqrt

class GasReactorMapper(model: KineticModel, par: UninitializedClass<*>) :
    ReactorMapper(model) {
    val parameter: ReactionParameter

    private val flowRate: BigDecimal
    private val freePath: Double

    private val gasMassMap: Map<Gas, Double>
    private val gasDiffusivityMap: Map<Gas, BigDecimal>

    init {
        // first() throws if the model has no grid points, and this point's pressure is the one at
        // which every gas concentration below is evaluated.
        parameter = model.gridPoints().first().parameter

        flowRate = par.readValue("flow_rate")
        val t = model.fixedPars.t!!
        // The divisor sums the concentration of each Gas species at pressure p, with other species
        // adding zero, so the free path shrinks as total gas concentration grows.
        freePath = 1.38064852e-23 * t / PI / sqrt(2.0) / 3.64e-10 / 3.64e-10 /
                model.species.values.map {
                    if (it is Gas) {
                        it.concentration.arithmetic(mapOf("p" to parameter.p!!)).toDouble()
                    } else 0.0
                }.sum()

        gasMassMap = model[GAS].toMap {
            try {
                // A "mass" attribute that is not a Double fails this cast, and like a failed
                // molecule lookup it is rethrown as an error that names the species.
                it.attributes["mass"] as Double? ?: getMolecule(it).mass
            } catch (e: Exception) {
                throw Exception("Can't find the molecule mass of ${it.name}.")
            }
        }
        gasDiffusivityMap = gasMassMap.mapValues {
            // mean molecular speed times free path, divided by three
            (sqrt(1.104518816e-22 * model.fixedPars.t!! / PI / it.value * 6.02214076e23)
                    * freePath / 3.0).nToBigDecimal()
        }
    }

    override fun flowRate(sp: MoleculeSpecies, height: Double): BigDecimal =
        div(flowRate, unitWidth)

    override fun diffusionRate(sp: MoleculeSpecies, height: BigDecimal): BigDecimal {
        // The diffusivity is divided by unitHeight twice, and any species that is not a Gas
        // throws.
        return if (sp is Gas) div(div(gasDiffusivityMap[sp]!!, unitHeight), unitHeight)
        else throw Exception("None-gas is not fluxible in GasReactorMapper.")
    }

    companion object : ComponentInstance<GasReactorMapper>(GasReactorMapper::class.java) {
        override val values = ReactorMapper.values.nAddMultiR(
            BigDecimalPattern("flow_rate", false, null),
        )
    }
}
