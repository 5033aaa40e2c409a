/*
 * Validates a JSON array whose items may each match any of several patterns. Each item is tried
 * against the patterns in the order given and the first one that accepts it supplies the value.
 * Items that no pattern accepts are collected as path-tagged errors and handed to throwE.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import com.misaria.mukip.misc.input_pattern.pattern_exception.throwE
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class MixedArrayPattern(
    name: String,
    nullable: Boolean,
    defaultValue: List<*>?,
    val typeNames : String,
    vararg patternsAndNames : Pair<InputPattern<*>, String>,
) : InputPattern<List<*>?>(name, nullable, defaultValue) {
    val patterns = patternsAndNames.map { it.first }
    val choices = patternsAndNames.map { it.second }
    override fun getValue(j: JsonElement?, keyName: String?): List<*>? {
        if(nullable && j==null){
            return defaultValue
        }
        if(j !is JsonArray)
            throw PatternException(""" should be a json array of $typeNames.""")
        val array = ArrayList<Any?>(j.size)
        val errors = ArrayList<PatternException>()
        // Order matters: a StringPattern placed before an IntPattern would take the number 5 as
        // "5", because contentOrNull also accepts numbers.
        outer@ for ((i, item) in j.withIndex()) {
            for (pattern in patterns) {
                try {
                    array.add(pattern.getValue(item))
                    continue@outer
                } catch (_: Exception) {
                }
            }
            // The path records the item's index, e.g. "$2" for the third element.
            errors.add(PatternException("$item must be one of $typeNames").also {it.path = "\$$i"})
        }
        errors.throwE()
        return array
    }
}
