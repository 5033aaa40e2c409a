/*
 * Exposes the Java class object of Transition as a top-level constant.
 */
package com.misaria.mukip.species

val TRANSITION = Transition::class.java
