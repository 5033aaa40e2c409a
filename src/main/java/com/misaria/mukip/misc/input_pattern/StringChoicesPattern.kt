/*
 * Restricts a string to a fixed set of choices and offers those choices as completion entries for
 * an editor. Value reading and nullability come from StringPattern; only the membership check and
 * completion list are added here.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StringChoicesPattern(name: String, nullable: Boolean, defaultValue: String?, vararg cs : String?) :
    StringPattern(name, nullable, defaultValue) {
    val choices = cs.toList()
    /**
     * Appends the allowed choices to the parent message, e.g. ", among [a, b]".
     */
    override val ns = super.ns + ", among $choices"
    override fun getValue(j: JsonElement?, keyName : String?): String? {
        // Only a given value is checked, so a missing key gives the default, even a null one.
        return super.getValue(j, keyName).also { c->
            if (j != null && !choices.contains(c)) throw PatternException("$c not in $choices!")
        }
    }

    override fun getCompletion(keyPath: String, j: JsonElement?): JsonArray? {
        // Completions are offered only at the pattern's own path, where keyPath is empty; each
        // non-null choice becomes an entry with label, insertText and kind 5.
        return if(keyPath.isEmpty()) buildJsonArray {
            choices.filterNotNull().forEach {
                add(buildJsonObject {
                    put("label", it)
                    put("insertText", it)
                    put("kind", 5)
                })
            }
        } else null
    }
}
