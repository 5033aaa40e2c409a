/*
 * Builds initial coverage guesses from Boltzmann weights of adsorbate free energies, measured
 * against sets of fluid reservoirs. Construction lays out an element-by-fluid composition matrix
 * and collects every set of fluids whose columns form a basis of its column space. It writes each
 * adsorbate's composition as an exact fractional combination of each set. For a point, genCoverage
 * turns a basis and the point's G[...] constants into normalized weights. forEachInitialGuess
 * offers the preferred basis first, then the others.
 */
package com.misaria.mukip.components.guesser

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.fraction_algebra.FractionMatrix
import com.misaria.mukip.algebra.number_math.Fraction
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.solver.CoverageSolver
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.species.ADSORBATE
import com.misaria.mukip.species.Adsorbate
import com.misaria.mukip.species.FLUID
import com.misaria.mukip.species.Fluid
import com.misaria.mukip.sum
import java.math.BigDecimal
import kotlin.math.exp

open class BoltzmannGuesser(model: KineticModel, par: UninitializedClass<*>) : Guesser(model, par) {

    companion object : ComponentInstance<BoltzmannGuesser>(BoltzmannGuesser::class.java) {
        override val values: List<InputPattern<*>> = Guesser.values

        /**
         * Solves B·x = v exactly by Gauss–Jordan elimination on the augmented matrix and throws
         * ArithmeticException when a row without pivots keeps a nonzero right side. combine only
         * passes a B of full column rank, so each column gets a pivot in turn and row i ends up
         * holding x_i.
         */
        private fun solveLinearSystem(B: FractionMatrix, v: List<Fraction>): List<Fraction> {
            val m = B.rows
            val n = B.columns

            // Create augmented matrix [B | v]
            val BExtended = FractionMatrix(m, n + 1) { i, j ->
                if (j < n) B[i, j] else v[i]
            }

            // Perform Gaussian elimination (row reduction)
            var row = 0
            // A column with no nonzero entry at or below the current row is skipped without
            // advancing row.
            for (col in 0..<n) {
                // Find the pivot row
                val pivot = (row..<m).firstOrNull {
                    !BExtended[it, col].isZero()
                } ?: continue

                // Swap rows if necessary
                if (pivot != row) {
                    for (j in 0..n) {
                        BExtended[row, j] = BExtended[pivot, j].also {
                            BExtended[pivot, j] = BExtended[row, j]
                        }
                    }
                }

                // Normalize the pivot row
                val pivotValue = BExtended[row, col]
                for (j in col..n) {
                    BExtended[row, j] /= pivotValue
                }

                // Eliminate other rows
                for (i in 0..<m) {
                    // Clearing the column above the pivot as well as below it gives reduced row
                    // echelon form, so no back substitution is needed.
                    if (i != row && !BExtended[i, col].isZero()) {
                        val factor = BExtended[i, col]
                        for (j in col..n) {
                            BExtended[i, j] -= factor * BExtended[row, j]
                        }
                    }
                }

                row++
                if (row >= m) break // Done with elimination
            }

            // A row past the pivots has no unknown left, so a nonzero right-hand side there has no solution
            if ((row..<m).any { !BExtended[it, n].isZero() }) throw ArithmeticException("The system has no solution")

            // Extract the solution vector from the augmented matrix
            return List(n) { BExtended[it, n] }
        }

        /**
         * Recursively picks every ascending index set of size rank from 0..<n and keeps those
         * whose fluid columns are independent. Example: fluids H2, O2 and H2O give atoms [H, O],
         * rank 2 and three bases; in {H2, O2}, an adsorbate with one H and one O gets coefficients
         * 1/2 and 1/2.
         */
        private fun combine(rank: Int, atoms: List<String>, guesser: BoltzmannGuesser, allBasis: MutableList<AtomBasis>, n: Int, fullMatrix: FractionMatrix, start: Int, selected: MutableList<Int>) {
            if (selected.size == rank) {
                val basisMatrix = FractionMatrix(atoms.size, rank) { i, j -> fullMatrix[i, selected[j]] }
                if (basisMatrix.rank() == rank) {
                    val representations = mutableMapOf<Adsorbate, List<Fraction>>()
                    for (species in guesser.adsorbates) {
                        // Only elements that occur in some fluid are in atoms, so any other
                        // element in an adsorbate is left out of v.
                        val v = List(atoms.size) { Fraction(species.composition[atoms[it]] ?: 0, 1) }
                        val coefficients = try {
                            solveLinearSystem(basisMatrix, v)
                        } catch (e: Exception) {
                            // Every kept basis spans the same column space, so an adsorbate that
                            // fails here fails in every basis.
                            throw IllegalArgumentException("Cannot represent $species using current basis: ${selected.map { guesser.fluids[it] }}")
                        }
                        representations[species] = coefficients
                    }
                    allBasis.add(AtomBasis(selected.map { guesser.fluids[it] }, representations))
                }
            } else {
                for (i in start..<n) {
                    selected.add(i)
                    combine(rank, atoms, guesser, allBasis, n, fullMatrix, i + 1, selected)
                    selected.removeAt(selected.size - 1)
                }
            }
        }

    }

    /**
     * The i-th coefficient of each representation belongs to the i-th basis fluid; toString lists
     * only the fluids, which end up in the guess tags.
     */
    data class AtomBasis(val basisFluids: List<Fluid>, val representations: Map<Adsorbate, List<Fraction>>) {
        override fun toString() = basisFluids.toString()
    }


    val fluids = model[FLUID]
    val allBasis: List<AtomBasis>
    var preferredBasis: AtomBasis
    /**
     * Declared before init because combine reads fluids and adsorbates through this, and property
     * initializers and init blocks run in source order.
     */
    val adsorbates = model[ADSORBATE]
    init {
        val atoms = fluids.flatMap { it.composition.keys }.distinct().sorted()
        val fullMatrix = FractionMatrix(atoms.size, fluids.size) { i, j ->
            Fraction(fluids[j].composition[atoms[i]] ?: 0, 1)
        }
        val rank = fullMatrix.rank()
        val n = fluids.size
        val allBasis = mutableListOf<AtomBasis>()
        combine(rank, atoms, this, allBasis, n, fullMatrix, 0, mutableListOf())
        this.allBasis = allBasis
        // A matrix of rank r always has some r independent columns, so the list is not empty; the
        // first set found, with the lowest indices, starts as preferred.
        preferredBasis = allBasis.first()
    }

    fun genCoverage(point: PointInfo, basis: AtomBasis): BDVector {
        val energyMap = point.constants
        val fluidEnergies = basis.basisFluids.map {
            energyMap["G[$it]"]?.toDouble() ?: throw Exception("G[$it] not found")
        }
        // The map keeps the insertion order of adsorbates, so boltzmannFactors[it] below matches
        // adsorbates[it].
        val relativeEnergies = basis.representations.map { (species, rep) ->
            var energy = energyMap["G[$species]"]?.toDouble() ?: throw Exception("G[$species] not found")
            for ((i, f) in rep.withIndex()) {
                if (f.a != 0) {
                    // Relative energy is G[species] minus each coefficient times its fluid's G; in
                    // the basis above this is G[OH] − ½G[H2] − ½G[O2].
                    energy -= fluidEnergies[i] * f.a / f.b
                }
            }
            energy
        }
        val t = point.parameter.t!!
        // Boltzmann constant in eV/K
        val kT = 8.617330266220822e-5 * t
        val boltzmannFactors = relativeEnergies.map {
            exp(-it / kT).toBigDecimal()
        }
        // The extra 1 keeps the coverages summing below 1: factors 1 and 2 give k = 4 and
        // coverages 0.25 and 0.5.
        val k = sum(boltzmannFactors) + BigDecimal.ONE
        // The solver takes only its variables, without the coverages it derives.
        return BDVector(adsorbates.size) { boltzmannFactors[it] / k }.let { (model.solver as? CoverageSolver)?.inputCoverage(it) ?: it }
    }

    override fun forEachInitialGuess(
        point: PointInfo,
        action: (tag: String, guess: BDVector) -> Boolean
    ): Boolean {
        val pb = preferredBasis
        if (action("preferred reservoir $pb", genCoverage(point, pb))) {
            return true
        }
        for (basis in allBasis) {
            if (basis !== pb && action("reservoir $basis", genCoverage(point, basis))) {
                // When action returns true, the search ends; the accepted basis is then tried
                // first on the next call, so this field carries state between points.
                preferredBasis = basis
                return true
            }
        }
        return false
    }

}
