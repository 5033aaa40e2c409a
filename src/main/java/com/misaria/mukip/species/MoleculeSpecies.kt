/*
 * Molecule species parse their formula into element counts when constructed, and isReactant is
 * true unless the concentration simplifies to constant zero.
 */
package com.misaria.mukip.species

import com.misaria.mukip.algebra.expr.ExprConst
import java.util.regex.Pattern

/**
 * Object model: Bulk species
 *
 * Bulk species are those in the electrolyte and the electrode bulk phase.
 */
abstract class MoleculeSpecies(name: String, val config: String = "", val formula: String, charge: Int = 0) :
        Species(name, charge) {
    /**
     * e.g. config cis and formula C2H2 give cis~C2H2; an empty config gives the formula alone.
     */
    val moleculeName = if (config.isEmpty()) formula else "$config~$formula"
    var composition: Map<String, Int>

    init {
        // parse molecule
        val matMolecule = mutableMapOf<String, Int>()
        var c = formula
        // Each pass consumes one element token: H2O yields H=2, then O=1; repeated elements add
        // up.
        while (c.isNotEmpty()) {
            val m = speciesComposition.matcher(c)
            if (!m.matches()) throw Exception("Formula $formula is invalid!")
            val ele = m.group("element")
            val mount = m.group("mount")!!.let { if (it.isEmpty()) 1 else it.toInt() }
            matMolecule[ele] = matMolecule.getOrDefault(ele, 0) + mount
            c = m.group("rest")
        }
        composition = matMolecule
    }

    val isReactant: Boolean
        get() = concentration?.simplify().let { e -> !(e is ExprConst && e.value == 0) }

    companion object {
        /**
         * Separators |, comma and - around tokens are skipped, and ele and pe count as elements.
         */
        private val speciesComposition =
                Pattern.compile("[|,-]*(?<element>(([A-Z][a-z]*)|ele|pe))(?<mount>\\d*)[|,-]*(?<rest>.*)")
    }
}

val MOLECULE_SPECIES = MoleculeSpecies::class.java
