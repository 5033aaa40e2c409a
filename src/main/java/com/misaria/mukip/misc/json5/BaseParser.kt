/*
 * Shared cursor over parser input: char gives null once i passes the end.
 */
package com.misaria.mukip.misc.json5

interface BaseParser {
    val input: CharSequence
    var i: Int
    val char get() = input.getOrNull(i)
    val end get() = i >= input.length
}
