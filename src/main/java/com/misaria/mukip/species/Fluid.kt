/*
 * Common abstract parent that Gas, Liquid and Aqua extend.
 */
package com.misaria.mukip.species

abstract class Fluid(name: String, config: String = "", formula: String, charge: Int = 0) :
    MoleculeSpecies(name, config, formula, charge)

val FLUID = Fluid::class.java
