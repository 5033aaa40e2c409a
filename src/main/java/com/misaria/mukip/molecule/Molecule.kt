package com.misaria.mukip.molecule

import Jama.Matrix
import com.misaria.mukip.loadModule
import com.misaria.mukip.misc.Item
import com.misaria.mukip.misc.json5.Json5
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A gas molecule built from its atoms and their Cartesian coordinates (angstrom).
 * symmetry is the rotational symmetry number and spin the total spin S.
 */
class Molecule(val atoms: List<Pair<Atom, DoubleArray>>, val symmetry: Int, val spin: Double) {
    /**
     * Mass in amu.
     */
    val mass = atoms.sumOf { it.first.mass }

    /**
     * Principal moments of inertia about the centre of mass, in amu * angstrom^2.
     */
    val momentsOfInertia: DoubleArray

    val geometry: MoleculeGeometry

    init {
        val centre = DoubleArray(3) { i -> atoms.sumOf { (a, r) -> a.mass * r[i] } / mass }
        val tensor = Array(3) { DoubleArray(3) }
        for ((a, r0) in atoms) {
            val r = DoubleArray(3) { r0[it] - centre[it] }
            val r2 = r.sumOf { it * it }
            for (i in 0..2) for (j in 0..2) {
                // Inertia tensor I_ij = sum of m (r^2 delta_ij - r_i r_j). For CO on the z axis,
                // Izz is 0 and Ixx = Iyy = mu d^2.
                tensor[i][j] += a.mass * ((if (i == j) r2 else 0.0) - r[i] * r[j])
            }
        }
        // The tensor is symmetric, so all its eigenvalues are real.
        momentsOfInertia = Matrix(tensor).eig().realEigenvalues
        // A linear molecule has one vanishing moment, the one along its axis.
        geometry = when {
            atoms.size == 1 -> MoleculeGeometry.Point
            // The 1e-3 amu * angstrom^2 threshold absorbs rounding in the coordinates.
            momentsOfInertia.min() < 1e-3 -> MoleculeGeometry.Linear
            else -> MoleculeGeometry.Nonlinear
        }
    }

    companion object {
        private val moleculeMap = mutableMapOf<String, Molecule>()
        val moleculeSources = mutableListOf("Molecules.json")

        private fun initializeMolecules() = loadModule(
            Item.withS("molecule"),
            moleculeSources,
            moleculeMap,
            { loadMolecules(it) }
        )

        /**
         * Returns null when no source holds the name, so the caller can try another one.
         */
        fun getMolecule(name: String): Molecule? {
            // An unknown name reloads all sources on every call and still returns null.
            if (!moleculeMap.containsKey(name)) {
                initializeMolecules()
            }
            return moleculeMap[name]
        }

        /**
         * Entries look like "CO": {"atoms": [["C", 0, 0, 0], ["O", 0, 0, 1.128]], "symmetry": 1, "spin": 0}.
         */
        private fun loadMolecules(content: String): Int {
            val jo = Json5.parseToJson5Element(content).jsonObject
            jo.forEach { (name, entry) ->
                val e = entry.jsonObject
                // A missing "atoms", "symmetry" or "spin" key throws NullPointerException from !!.
                val atoms = e["atoms"]!!.jsonArray.map {
                    val a = it.jsonArray
                    // An unknown element symbol throws MKMSetupException from Atom.getAtom out of
                    // this load.
                    Atom.getAtom(a[0].jsonPrimitive.content) to DoubleArray(3) { i -> a[i + 1].jsonPrimitive.double }
                }
                moleculeMap[name] = Molecule(atoms, e["symmetry"]!!.jsonPrimitive.int, e["spin"]!!.jsonPrimitive.double)
            }
            return jo.size
        }
    }
}
