/*
 * Checks a JSON object against the field patterns in values and packs the raw entries into an
 * UninitializedClass. Each pattern is looked up by its name and checked through getValue. Failures
 * are gathered so that one bad field does not hide the others, and they are thrown together before
 * anything is built.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternExceptionList
import com.misaria.mukip.misc.input_pattern.pattern_exception.propagate
import com.misaria.mukip.misc.input_pattern.pattern_exception.throwE
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

abstract class ComponentInstance<T>(val clazz: Class<T>, val name: String = clazz.simpleName) {
    abstract val values: List<InputPattern<*>>

    @Throws(PatternExceptionList::class)
    fun genClass(j: JsonObject, keyName: String? = null): UninitializedClass<T> {
        val arg = mutableMapOf<String, Pair<InputPattern<*>, JsonElement?>>()
        val errors = mutableListOf<PatternException>()
        // Keys left over here are not reported as errors
        val jKeys = j.keys.toMutableSet()
        values.forEach {
            val je = j[it.name]
            jKeys.remove(it.name)
            propagate(errors, { it.getValue(je) }) { e -> e.dotBefore(it.name) }
            // The raw element, possibly null, is stored rather than the value that getValue
            // returned.
            arg[it.name] = Pair(it, je)
        }
        errors.throwE()
        return UninitializedClass(clazz, arg, keyName)
    }
}
