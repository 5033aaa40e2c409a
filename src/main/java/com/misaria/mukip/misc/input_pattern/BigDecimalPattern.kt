/*
 * Reads one JSON primitive as a BigDecimal and checks it with a range predicate that the caller
 * supplies. A missing value falls back to the default only when nullable. The primitive's text
 * goes to the BigDecimal constructor, so a number and a quoted string such as "1.25" are both
 * accepted.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.math.BigDecimal

class BigDecimalPattern(
    name: String,
    nullable: Boolean,
    defaultValue: BigDecimal?,
    val range: (BigDecimal) -> Boolean = { true },
    private val rangeInfo: String = "",
    val unit: String = ""
) : InputPattern<BigDecimal?>(name, nullable, defaultValue) {
    // With nullable=false and a blank rangeInfo, this reads "a big decimal (integer, double or
    // string)."
    val ns =
        (if (nullable)
            "should be a nullable big decimal (default = $defaultValue)"
        else
            "a big decimal") +
                " (integer, double or string)." +
                (if (rangeInfo.isNotBlank())
                    ", within $rangeInfo"
                else
                    "")

    override fun getValue(
        j: JsonElement?,
        keyName: String?,
    ): BigDecimal? = when (j) {
        null -> {
            if (nullable) defaultValue else throw PatternException(ns)
        }

        !is JsonPrimitive -> throw PatternException(ns)

        else -> {
            val i = try {
                BigDecimal(j.content)
            } catch (e: Exception) {
                throw PatternException("must be in the form of a decimal.")
            }
            // Only parsed values are range-checked; the default returned for a missing key is not.
            if (range(i)) i else throw PatternException("should be within $rangeInfo.")
        }
    }
}
