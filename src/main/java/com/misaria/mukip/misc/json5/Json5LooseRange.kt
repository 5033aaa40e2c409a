/*
 * One span of input, start inclusive to end exclusive; a null token marks unrecognised text.
 */
package com.misaria.mukip.misc.json5

data class Json5LooseRange(
    val start: Int,
    val end: Int,
    val token: Json5Token?,
)
