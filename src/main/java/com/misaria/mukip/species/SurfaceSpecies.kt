/*
 * Base for adsorbates: it passes an empty config to MoleculeSpecies and keeps site counts.
 */
@file:JvmName("SurfaceSpeciesKt")

package com.misaria.mukip.species

abstract class SurfaceSpecies (
    name: String, formula: String, val site: Map<Site, Int>, charge: Int = 0
) : MoleculeSpecies(name, "", formula, charge) {
    /**
     * Counts only upper-case-led keys, so C:1, O:2, ele:1 gives 3.
     */
    val atomsNum = composition.map { (ele, n) ->
        if (ele[0] in 'A'..'Z') {
            n
        } else 0
    }.sum()
    override val shortName: String
        get() = "$formula*"
}

val SURFACE_SPECIES = SurfaceSpecies::class.java
