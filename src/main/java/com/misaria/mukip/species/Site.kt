/*
 * Site species default to total 1.0, no density and zero atoms; setAttributes overrides each from
 * attributes when present, after the base setup.
 */
package com.misaria.mukip.species

class Site(name: String) : Species(name, 0) {
    var total = 1.0
    var density: Double? = null
    var nAtoms = 0
    override val id = "theta[$name]"

    override fun setAttributes() {
        super.setAttributes()
        attributes["total"]?.let { total = it }
        attributes["density"]?.let { density = it }
        attributes["n_atoms"]?.let { nAtoms = it.toInt() }
    }
}

val SITE = Site::class.java
