/*
 * Builds symbolic ideal-gas enthalpy and entropy of a species as expressions in T, from the
 * molecule's geometry, mass, moments of inertia, symmetry and spin. Both builders first resolve
 * the structure through getMolecule. Every result is stored in a file-level map keyed by species
 * and returned from there on later calls; no map is ever cleared. Vibrational and zero-point parts
 * stay as free variables H_vib[...], ZPE[...] and S_vib[...] for other code to supply.
 */
package com.misaria.mukip.components.thermodynamics

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprLn
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.molecule.Molecule
import com.misaria.mukip.molecule.MoleculeGeometry
import com.misaria.mukip.product
import com.misaria.mukip.species.MoleculeSpecies
import com.misaria.mukip.species.Species
import com.misaria.mukip.times
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

private val moleculeCache = mutableMapOf<Species, Molecule>()
private val idealGasEnthalpyCache = mutableMapOf<Species, AlgebraExpr>()
private val idealGasEntropyCache = mutableMapOf<Species, AlgebraExpr>()

private val t = ExprVar("T")

/**
 * Reference pressure in pascals, used only inside translationalConstant.
 */
private val referencePressure = 1e5

// (2*pi*k_B/h^2)^(3/2) * k_B / p0
private val translationalConstant = 1.9758362799362344E44.pow(1.5) * 1.38064852e-23 / referencePressure

// (8*pi^2*k_B/h^2)^(3/2)
private val nonlinearRotationalConstant = 2.482909096697544E45.pow(1.5)

// 8*pi^2*k_B/h^2
private val linearRotationalConstant = 8 * PI.pow(2) * 1.38064852e-23 / 6.62607004e-34.pow(2)

/**
 * Lookup order is the cache, then a MoleculeSpecies' molecule name, then the species name. The
 * first hit is cached, and a species found by neither name throws.
 */
fun getMolecule(species: Species): Molecule {
    moleculeCache[species]?.apply { return this }
    if (species is MoleculeSpecies) {
        Molecule.getMolecule(species.moleculeName)?.apply {
            moleculeCache[species] = this
            return this
        }
    }
    Molecule.getMolecule(species.name)?.apply {
        moleculeCache[species] = this
        return this
    }
    throw Exception("Structure of ${species} not found.")
}

fun idealGasEnthalpy(species: Species): AlgebraExpr {
    idealGasEnthalpyCache[species]?.apply { return this }
    val molecule = getMolecule(species)
    // Heat capacities in eV/K (k_B = 8.617330266220822e-05 eV/K)
    val Cvt = 0.00012925995399331233
    // Rotational part depends on geometry: nothing for a point, k_B for linear and 1.5 k_B for
    // nonlinear. Cvt is 1.5 k_B.
    val Cvr = when (molecule.geometry) {
        MoleculeGeometry.Point -> 0.0
        MoleculeGeometry.Linear -> 8.617330266220822e-05
        MoleculeGeometry.Nonlinear -> 0.00012925995399331233
    }
    // The extra k_B raises the slope of T: a nonlinear molecule gets 1.5 + 1.5 + 1 = 4 k_B, about
    // 3.447e-4 eV/K.
    val Cv = Cvt + Cvr + 8.617330266220822e-05
    return ExprConst(Cv).times(t)
        .plus(ExprVar("H_vib[${species}]"))
        .plus(ExprVar("ZPE[${species}]"))
        .apply { idealGasEnthalpyCache[species] = this }
}

fun idealGasEntropy(species: Species): AlgebraExpr {
    idealGasEntropyCache[species]?.apply { return this }
    val molecule = getMolecule(species)
    // atomic mass unit in kg
    val m = molecule.mass * 1.66053904e-27
    // Translational term k_B(ln(C m^1.5 T^2.5) + 2.5), with m in kg. The second ExprVar argument
    // is the power of T, as in the Shomate expressions.
    val Sgas = ExprConst(8.617330266220822e-05)
        .times(ExprLn(ExprConst(translationalConstant * m.pow(1.5)).times(ExprVar("T", 2.5))).plus(2.5))
    val Srot: AlgebraExpr = when (molecule.geometry) {
        MoleculeGeometry.Point -> ExprConst.EZERO
        MoleculeGeometry.Linear -> {
            // amu * angstrom^2 in kg * m^2
            val inertia = times(molecule.momentsOfInertia, 1.66053904e-47)
            ExprConst(8.617330266220822e-05)
                .times(ExprLn(ExprConst(linearRotationalConstant * inertia.max() / molecule.symmetry).times(t)).plus(1))
        }
        MoleculeGeometry.Nonlinear -> {
            val inertia = times(molecule.momentsOfInertia, 1.66053904e-47)
            // Combines all three moments through the square root of their product.
            val s0 = sqrt(PI * product(inertia)) / molecule.symmetry * nonlinearRotationalConstant
            ExprConst(8.617330266220822e-05)
                .times(ExprLn(ExprConst(s0).times(ExprVar("T", 1.5))).plus(1.5))
        }
    }.simplify().simplify()
    // Electronic term from the multiplicity 2S+1: spin 0 gives ln 1 = 0, and spin 1 gives k_B ln
    // 3.
    val Sec = 8.617330266220822e-05 * ln((2 * molecule.spin + 1).toDouble())
    val Svib = ExprVar("S_vib[${species}]")
    return Sgas.plus(Srot).plus(Sec).plus(Svib).apply { idealGasEntropyCache[species] = this }
}
