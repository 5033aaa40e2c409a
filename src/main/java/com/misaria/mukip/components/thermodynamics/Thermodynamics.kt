package com.misaria.mukip.components.thermodynamics

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprConst.Companion.EZERO
import com.misaria.mukip.algebra.expr.ExprLn
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.species.Liquid
import com.misaria.mukip.species.Species

/**
 * Each entry pairs an enthalpy correction and an entropy term per species; relatedSpecies lists
 * other species the terms depend on and defaults to none.
 */
enum class Thermodynamics(
    val correctEnthalpy: (Species) -> AlgebraExpr,
    val getEntropy: (Species) -> AlgebraExpr,
    val relatedSpecies: (Species) -> Collection<Species> = { listOf() }
) {
    /**
     * Assume: H = S = 0
     */
    Frozen({ EZERO }, { EZERO }),

    /**
     * Enthalpy & Entropy, given as the species attributes H and S
     */
    HS({ ExprConst(it["H"]) }, { ExprConst(it["S"]) }),

    /**
     * Shomate equation
     */
    Shomate({ shomateExpression(it) { enthalpyExpression() } }, { shomateExpression(it) { entropyExpression() } }),

    /**
     * Harmonic frequency
     */
    Harmonic({ ExprVar("ZPE[$it]") + ExprVar("H_vib[$it]") }, { ExprVar("S_vib[$it]") }),

    /**
     * Ideal gas
     */
    IdealGas({ idealGasEnthalpy(it) }, { idealGasEntropy(it) }),

    /**
     * Only zero point energy
     */
    ZeroPoint({ ExprVar("ZPE[$it]") }, { EZERO }),

    /**
     * Enthalpy & Entropy & Zero point energy
     */
    ZeroPointHS({ HS.correctEnthalpy(it) + ExprVar("ZPE[$it]") }, HS.getEntropy),

    /**
     * Vapour / Liquid mixture. Only for Liquid Species
     */
    VapourLiquid({
        // Cast throws for non-Liquid species, and gas must be set since it is dereferenced with
        // !!.
        val liquid = it as Liquid
        // G(gas) + kB * T * ln(vapour pressure), kB in eV/K
        ExprVar("G[${liquid.gas!!}]") + ExprVar("T") * 8.617330266220822e-05 * ExprLn(ExprVar("vapor_pressure[$it]"))
    }, { EZERO }, {
        // Unlike the enthalpy lambda, a non-Liquid here fails with an explicit message.
        val liquid = it as? Liquid
            ?: throw Exception("VapourLiquid can only used for liquid!")
        listOf(liquid.gas!!)
    })

}
