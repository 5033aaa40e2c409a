/*
 * Reads a JSON primitive's text as a string, falling back to the default when the element is
 * missing.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

open class StringPattern(name: String, nullable: Boolean, defaultValue: String?) :
    InputPattern<String?>(name, nullable, defaultValue) {
    protected open val ns = if (nullable) "should be a nullable string(default = $defaultValue)" else "a string"
    override fun getValue(j: JsonElement?, keyName: String?): String? {
        return when (j) {
            // Only a missing element yields the default; an explicit JSON null has no content, so
            // contentOrNull gives null and it throws.
            null -> if (nullable) defaultValue else throw PatternException(ns)
            !is JsonPrimitive -> throw PatternException(ns)
            else -> j.contentOrNull ?: throw PatternException(ns)
        }
    }
}
