/*
 * An array step that counts elements from 0 as commas pass and renders as $index.
 */
package com.misaria.mukip.misc.json5

class Json5PathArray(override val startIndex: Int, var index: Int = 0) : Json5PathTerm {
    override fun toString(): String {
        return "$$index"
    }
}
