/*
 * Validates a JSON integer and may check it against a caller-supplied range predicate, returning a
 * nullable Int.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

class IntPattern(
    name: String,
    nullable: Boolean,
    defaultValue: Int?,
    val range : (Int) -> Boolean = { true },
    val rangeInfo : String = "",
) : InputPattern<Int?>(name, nullable, defaultValue) {
    // Error text built once, e.g. nullable, default 3, rangeInfo "1..10" gives "should be a
    // nullable integer(default = 3), within 1..10".
    private val ns = (if (nullable) "should be a nullable integer(default = $defaultValue)" else "should be an integer") + if(rangeInfo.isNotBlank())", within $rangeInfo" else ""
    override fun getValue(j: JsonElement?, keyName: String?): Int? {
        return when (j) {
            // A missing element returns the default directly, so the default is not checked
            // against range.
            null -> if (nullable) defaultValue else throw PatternException(ns)
            // JSON null is a primitive with no int value, so it reaches the throw in the else
            // branch even when nullable.
            !is JsonPrimitive -> throw PatternException(ns)
            else -> (j.intOrNull ?: throw PatternException(ns)).also {
                if(!range(it)) throw PatternException("should be within $rangeInfo.")
            }
        }
    }
}
