/*
 * Pairs the singular and plural forms of a noun, and picks one for a count when invoked.
 */
package com.misaria.mukip.misc

class Item(
    val singular: String,
    val plural: String,
) {
    /**
     * Only counts above 1 take the plural, so 0 and negatives use the singular;
     * Item.withS("atom")(3) gives "3 atoms".
     */
    operator fun invoke(n: Int) = "$n ${if (n > 1) plural else singular}"

    override fun toString(): String {
        return singular
    }

    companion object {
        fun withS(name: String): Item {
            return Item(name, "${name}s")
        }

        fun withES(name: String): Item {
            return Item(name, "${name}es")
        }

        fun same(name: String): Item {
            return Item(name, name)
        }
    }
}
