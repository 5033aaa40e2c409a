package com.misaria.mukip.misc.json5

/**
 * Slice [start, end) of the input.
 */
data class SourceRange(val start: Int, val end: Int)
