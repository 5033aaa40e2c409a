/*
 * Base type for validators that turn one JSON element into a typed value, each carrying a name, a
 * nullability flag and a default; subclasses implement getValue and may add completions.
 */
package com.misaria.mukip.misc.input_pattern

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

abstract class InputPattern<out T>(
    val name: String,
    val nullable: Boolean,
    val defaultValue: T?
) {
    abstract fun getValue(j: JsonElement?, keyName: String?=null): T
    open fun defaultAsString() : String ="$defaultValue"
    open fun getCompletion(keyPath : String, j : JsonElement?): JsonArray? = null
    /**
     * return whether current path is the key path
     */
    open fun getClassPath(keyPath : String, j : JsonElement?): Pair<Boolean, String>?{
        // By default the current path is never the key path and is returned unchanged.
        return false to keyPath
    }
}
