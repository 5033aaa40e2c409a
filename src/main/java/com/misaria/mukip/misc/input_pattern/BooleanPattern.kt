/*
 * Reads one JSON primitive as a Boolean and offers editor completions for it. getValue returns the
 * default for a missing key when nullable. Otherwise it needs a primitive that booleanOrNull turns
 * into true or false. getCompletion supplies the two literal choices.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BooleanPattern(
    name: String,
    nullable: Boolean,
    defaultValue: Boolean?,
) : InputPattern<Boolean?>(name, nullable, defaultValue) {
    private val ns =
        if (nullable)
            "should be a nullable boolean(default = $defaultValue)"
        else
            "a boolean"

    override fun getValue(
        j: JsonElement?,
        keyName: String?,
    ): Boolean? = when (j) {
        null -> {
            if (nullable) defaultValue else throw PatternException(ns)
        }

        // A wrong shape and unparsable text share one fixed message; ns is used only for a missing
        // key.
        !is JsonPrimitive -> throw PatternException("should be a boolean.")
        else -> j.booleanOrNull ?: throw PatternException("should be a boolean.")
    }

    override fun getCompletion(
        keyPath: String,
        j: JsonElement?,
    ): JsonArray? {
        // Suggestions are given only for this value itself, which is an empty keyPath; any deeper
        // path returns null.
        if (keyPath.isEmpty())
            return buildJsonArray {
                add(buildJsonObject {
                    put("label", "true")
                    put("insertText", "true")
                    put("kind", 5)
                })
                add(buildJsonObject {
                    put("label", "false")
                    put("insertText", "false")
                    put("kind", 5)
                })
            }
        return null
    }
}
