package com.misaria.mukip.misc.json5

/**
 * Strategy for quoting strings.
 */
sealed interface Json5QuoteStrategy {
    /**
     * Add single quotes around strings.
     */
    data object Single : Json5QuoteStrategy {
        override fun quote(value: String): Boolean {
            return true
        }
    }

    /**
     * Add double quotes around strings.
     */
    data object Double : Json5QuoteStrategy {
        override fun quote(value: String): Boolean {
            return false
        }
    }

    /**
     * Check if the provided string needs to prefer single quotes. Return the prefered quote.
     */
    fun quote(value: String): Boolean
}
