@file:JvmName("SurfaceSpeciesKt")

package com.misaria.mukip.species

/**
 * The Class object of SurfaceSpecies, kept as a top-level constant like SPECIES.
 */
val SURFACE_SPECIES = SurfaceSpecies::class.java
