/*
 * Maps a JSON string to a constant of an enum class by an exact, case-sensitive name match, and
 * offers each constant name as an editor completion. choices is read once from the enum class and
 * also drives the messages and the completion list.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class EnumClassPattern<T : Enum<T>>(
    name: String,
    nullable: Boolean,
    defaultValue: T?,
    val type: Class<T>,
) : InputPattern<T?>(name, nullable, defaultValue) {
    val choices = type.enumConstants
    /**
     * For an enum with constants A and B, the list renders as [A, B].
     */
    private val ns =
        if (nullable)
            "should be a nullable string among ${choices.toList()}"
        else
            "should be a string among ${choices.toList()} (default = $defaultValue)"

    override fun getValue(j: JsonElement?, keyName: String?): T? =
        when (j) {
            null -> {
                if (nullable) defaultValue else throw PatternException(ns)
            }

            !is JsonPrimitive -> throw PatternException(ns)
            else -> {
                val c = j.contentOrNull ?: throw PatternException(ns)
                // Any text that does not match, such as "a" for a constant named A, fails with ns.
                type.enumConstants.firstOrNull { e -> e.name == c } ?: throw PatternException(ns)
            }
        }

    override fun getCompletion(keyPath: String, j: JsonElement?): JsonArray? {
        if (keyPath.isEmpty())
            return buildJsonArray {
                // Gives one entry per constant, in declaration order. An empty keyPath means this
                // value itself.
                choices.forEach {
                    add(buildJsonObject {
                        put("label", it.name)
                        put("insertText", it.name)
                        put("kind", 5)
                    })
                }
            }
        return null
    }
}
