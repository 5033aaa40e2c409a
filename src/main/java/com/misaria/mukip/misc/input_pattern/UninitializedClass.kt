/*
 * Holds a target class with its unparsed parameters, each a pattern paired with raw JSON, and
 * passes itself to ComponentsLoader to build instances.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.components.ComponentsLoader
import com.misaria.mukip.components.model.ReactionModel
import kotlinx.serialization.json.JsonElement

class UninitializedClass<T>(
    val clazz: Class<T>,
    val parameters: Map<String, Pair<InputPattern<*>, JsonElement?>>,
    val keyName: String? = null
) {
    fun getInstance(model: ReactionModel): T {
        return ComponentsLoader.getInstance(clazz, model, this)
    }

    fun getInstance(): T {
        return ComponentsLoader.getInstance(clazz, this)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> readValue(key: String): T {
        val e = parameters[key]!!
        return e.first.getValue(e.second) as T
    }

}
