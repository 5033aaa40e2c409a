@file:JvmName("SpeciesKt")

package com.misaria.mukip.species

/**
 * Species.setThermo uses this as the top of its superclass walk.
 */
val SPECIES = Species::class.java
