/*
 * Reads a JSON object into an insertion-ordered map of String to T, parsing each value with the
 * special pattern named after its key, or with pattern otherwise. Completion and class-path
 * lookups split the key path at its first dot, hand the rest to the chosen value pattern, and
 * getClassPath rebuilds the path from this level when the child reports false.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import com.misaria.mukip.misc.input_pattern.pattern_exception.propagate
import com.misaria.mukip.misc.input_pattern.pattern_exception.throwE
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class TypedMapPattern<T>(
    name: String,
    nullable: Boolean,
    defaultValue: Map<String, T>?,
    val pattern: InputPattern<T>,
    vararg special: InputPattern<T>
) : InputPattern<Map<String, T>?>(name, nullable, defaultValue) {
    /**
     * Keyed by each special pattern's name; if two share a name the later one wins.
     */
    val specialTypes = special.associateBy { it.name }
    override fun getValue(j: JsonElement?, keyName: String?): Map<String, T>? {
        if (nullable && j == null) return defaultValue
        if (j !is JsonObject) throw PatternException("should be a json object.")
        val hm = LinkedHashMap<String, T>(j.size)
        val errors = ArrayList<PatternException>()
        for ((s, e) in j)
            // The key is passed down as keyName and used as the error prefix, so a bad value is
            // reported under its own key.
            propagate(errors, { hm[s] = (specialTypes[s] ?: pattern).getValue(e, s) }) { it.dotBefore(s) }
        errors.throwE()
        return hm
    }

    override fun getCompletion(keyPath: String, j: JsonElement?): JsonArray? {
        return if (keyPath.contains('.')) {
            try {
                val (keyAt, sonAt) = keyPath.split('.', limit = 2)
                (specialTypes[keyAt] ?: pattern).getCompletion(sonAt, j!!.jsonObject[keyAt])
            } catch (e: Exception) {
                // Any failure, such as a null or non-object input, falls back to the default
                // pattern's completion even when keyAt names a special pattern.
                pattern.getCompletion("", null)
            }
        } else {
            (specialTypes[keyPath] ?: pattern).getCompletion("", (j as? JsonObject)?.get(keyPath))
        }
    }

    override fun getClassPath(keyPath: String, j: JsonElement?): Pair<Boolean, String>? {
        return if (keyPath.contains('.')) {
            try {
                val (keyAt, sonAt) = keyPath.split('.', limit = 2)
                val r = (specialTypes[keyAt] ?: pattern).getClassPath(sonAt, j!!.jsonObject[keyAt])
                if (r == null) null else {
                    if (r.first) true to r.second
                    else false to "$keyAt.${r.second}"
                }
            } catch (e: Exception) {
                null
            }
        } else {
            val r = (specialTypes[keyPath] ?: pattern).getClassPath("", (j as? JsonObject)?.get(keyPath))
            if (r == null) null else {
                if (r.first) true to r.second
                else false to keyPath
            }
        }
    }

}
