/*
 * A stack of object and array steps, rendered as a dotted string that serves as a map key: [key a
 * (value), index 2] gives a.$2.
 */
package com.misaria.mukip.misc.json5

// array index and object key
class Json5Path : ArrayList<Json5PathTerm>() {
    var isValue = false

    override fun toString(): String {
        val sb = StringBuilder()
        forEach {
            when (it) {
                is Json5PathObject -> {
                    if (sb.isNotEmpty()) {
                        sb.append('.')
                    }
                    sb.append(it.key)
                }

                is Json5PathArray -> sb.append(".$").append(it.index)
            }
        }
        // Expects at least one term, since last() throws on an empty list; a trailing $k marks the
        // key itself rather than its value, as in a.b$k.
        val lastTerm = last()
        if (lastTerm is Json5PathObject) {
            if (!lastTerm.isValue) {
                sb.append("\$k")
            }
        }
        return sb.toString()
    }
}
