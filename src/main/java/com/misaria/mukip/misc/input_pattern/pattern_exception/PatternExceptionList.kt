/*
 * Bundles several pattern errors into one exception whose message lists each error's message on
 * its own line.
 */
package com.misaria.mukip.misc.input_pattern.pattern_exception

class PatternExceptionList(val exceptions: List<PatternException>) : Exception() {
    override val message: String get() {
        if (exceptions.isEmpty()) return "No pattern exception found!"
        return buildList {
            // The header says "exceptions" only when there is more than one: a size of 1 gives
            // "exception", a size of 2 gives "exceptions".
            add("Collected ${exceptions.size} pattern exception${if (exceptions.size > 1) "s" else ""}:")
            exceptions.forEach { add(it.message) }
        }.joinToString("\n")
    }
}
