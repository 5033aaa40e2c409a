/*
 * Pattern error whose message is its dotted location path, then a colon, then info; callers build
 * the path outward by prepending parent names.
 */
package com.misaria.mukip.misc.input_pattern.pattern_exception

class PatternException(val info : String, val level : Int = 1) : Exception() {

    var path : String = ""

    override val message get() = "$path: $info"

    fun clone(newInfo: String) = PatternException(newInfo, level).also {
        it.path = this.path
    }

    fun dotBefore(parent : String) {
        // For example, path "b" with parent "a" becomes "a.b", while an empty path becomes just
        // "a".
        path = if (path.isEmpty()) parent else "$parent.$path"
    }
}
