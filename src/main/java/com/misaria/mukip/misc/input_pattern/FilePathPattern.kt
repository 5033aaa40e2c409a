/*
 * Reads a file path as a string through StringPattern and rejects a null result, so callers always
 * receive a non-null String.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement

class FilePathPattern(name: String, nullable: Boolean, defaultValue: String?) :
    StringPattern(name, nullable, defaultValue) {
    override fun getValue(j: JsonElement?, keyName: String?): String {
        return super.getValue(j, keyName) ?: throw PatternException("is not nullable.")
    }
}
