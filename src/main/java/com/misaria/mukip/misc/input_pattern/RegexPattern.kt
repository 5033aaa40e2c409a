/*
 * Validates a string against a caller-supplied regular expression, with info completing the error
 * sentence on a mismatch.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement
import java.util.regex.Pattern

class RegexPattern(
    name: String,
    nullable: Boolean,
    defaultValue: String?,
    val pattern: Pattern,
    val info: String
) : StringPattern(name, nullable, defaultValue) {
    override fun getValue(j: JsonElement?, keyName: String?): String {
        // matches() requires the whole string to fit the pattern, not just a part; a null result
        // from StringPattern throws instead.
        return super.getValue(j, keyName)?.also {
            if (!pattern.matcher(it).matches())
                throw PatternException("is an invalid string. Please $info.")
        } ?: throw PatternException("is not nullable.")
    }
}
