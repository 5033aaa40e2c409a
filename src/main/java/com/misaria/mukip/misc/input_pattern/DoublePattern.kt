/*
 * Reads one JSON primitive as a Double and checks it with a range predicate that the caller
 * supplies. rangeInfo only feeds the messages, and unit is not read here.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

class DoublePattern(
    name: String,
    nullable: Boolean,
    defaultValue: Double?,
    val range: (Double) -> Boolean = { true },
    val rangeInfo: String = "",
    val unit: String = ""
) : InputPattern<Double?>(name, nullable, defaultValue) {
    // With nullable=false and rangeInfo "[0, 1]", this reads "should be a double, within [0, 1]".
    private val ns =
        (if (nullable)
            "should be a nullable double(default = $defaultValue)"
        else
            "should be a double") +
                (if (rangeInfo.isNotBlank())
                    ", within $rangeInfo"
                else
                    "")

    override fun getValue(j: JsonElement?, keyName: String?): Double? =
        when (j) {
            null -> {
                if (nullable) defaultValue else throw PatternException(ns)
            }

            !is JsonPrimitive -> throw PatternException(ns)

            else ->
                j.doubleOrNull?.let { i ->
                    if (range(i)) i else throw PatternException("should be within $rangeInfo.")
                } ?: throw PatternException(ns)
        }
}
