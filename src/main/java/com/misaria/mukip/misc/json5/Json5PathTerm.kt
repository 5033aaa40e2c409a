/*
 * A path step; startIndex is the input offset of its opening bracket or brace.
 */
package com.misaria.mukip.misc.json5

sealed interface Json5PathTerm {
    val startIndex: Int
}
