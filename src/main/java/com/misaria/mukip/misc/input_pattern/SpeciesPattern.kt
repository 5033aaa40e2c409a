/*
 * Checks that an element is a JSON object and that its key is a valid species or site name,
 * returning the object unchanged.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import com.misaria.mukip.species.Species
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A json object whose key must be a valid species or site name.
 */
class SpeciesPattern(name: String) : InputPattern<JsonObject>(name, false, null) {
    override fun getValue(j: JsonElement?, keyName: String?): JsonObject =
        if (j !is JsonObject) throw PatternException("$keyName should be a json object.")
        else {
            (keyName ?: name).also {
                if(!Species.speciesFormat.matcher(it).matches() && !Species.siteFormat.matcher(it).matches())
                    throw PatternException("$it is not a valid species name.")
            }
            j
        }
}
