/*
 * Reads a JSON value into a list whose elements all follow one element pattern, and routes
 * completion and class-path queries written as $index or $index.rest to that element pattern. With
 * allowSingle, a bare value the element pattern accepts becomes a one-element list; otherwise the
 * input must be an array. Element failures are gathered with their index before being thrown, and
 * an optional size fixes the length.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import com.misaria.mukip.misc.input_pattern.pattern_exception.propagate
import com.misaria.mukip.misc.input_pattern.pattern_exception.throwE
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray

class TypedArrayPattern<T>(
    name: String,
    nullable: Boolean,
    defaultValue: List<T>?,
    val pattern: InputPattern<T>,
    val typeName: String,
    val allowSingle: Boolean = true,
    val size: Int? = null
) : InputPattern<List<T>?>(name, nullable, defaultValue) {
    override fun getValue(j: JsonElement?, keyName: String?): List<T>? {
        if (nullable && j == null) return defaultValue
        var exception: PatternException? = null
        // The whole input, even an array, is first offered to the element pattern, so 5 for an
        // integer pattern gives [5]; its error is kept to extend the message if the input is not
        // an array either.
        if (allowSingle) {
            try {
                return listOf(pattern.getValue(j))
            } catch (e: PatternException) {
                exception = e
            }
        }
        if (j !is JsonArray) throw exception?.let {
            PatternException(it.info + " Or input a json array of $typeName.", it.level).also { e ->
                e.path = it.path
            }
        } ?: PatternException("It should be a json array of $typeName.")
        val r = ArrayList<T>(j.size)
        val errors = ArrayList<PatternException>()
        for ((idx, e) in j.withIndex())
            propagate(errors, { r.add(pattern.getValue(e)) }) { it.dotBefore("\$$idx") }
        // r holds only the elements that parsed, so a size mismatch can be reported alongside
        // element errors.
        if (this.size != null) {
            if (r.size != this.size) errors.add(PatternException("Size must be ${this.size}."))
        }
        errors.throwE()
        return r
    }

    override fun getCompletion(keyPath: String, j: JsonElement?): JsonArray? {
        // "$2" asks element 2 for completion with an empty sub-path and "$2.name" passes "name"
        // down; a bad index or a null or non-array input falls back to completion without a value,
        // and a path without $ gives null.
        return if (keyPath.startsWith('$')) {
            if (!keyPath.contains('.'))
                try {
                    val idx = keyPath.substring(1).toInt()
                    pattern.getCompletion("", j!!.jsonArray[idx])
                } catch (e: Exception) {
                    pattern.getCompletion("", null)
                }
            else
                try {
                    val (idx, sonPath) = keyPath.split('.', limit = 2)
                    pattern.getCompletion(sonPath, j!!.jsonArray[idx.substring(1).toInt()])
                } catch (e: Exception) {
                    pattern.getCompletion("", null)
                }
        } else null
    }

    override fun getClassPath(keyPath: String, j: JsonElement?): Pair<Boolean, String>? {
        return if (keyPath.startsWith('$')) {
            if (!keyPath.contains('.'))
                try {
                    val idx = keyPath.substring(1).toInt()
                    val r = pattern.getClassPath("", j!!.jsonArray[idx])
                    if (r == null) null else {
                        if (r.first) true to r.second
                        else false to keyPath
                    }
                } catch (e: Exception) {
                    null
                }
            else
                try {
                    val (idx, sonPath) = keyPath.split('.', limit = 2)
                    val i = idx.substring(1).toInt()
                    val r = pattern.getClassPath(sonPath, j!!.jsonArray[i])
                    if (r == null) null else {
                        // A true flag passes the child's answer up unchanged; false rebuilds the
                        // path from this level, with the index written from the parsed Int, so
                        // "$03" comes back as "$3".
                        if (r.first) true to r.second
                        else false to "$$i.${r.second}"
                    }
                } catch (e: Exception) {
                    null
                }
        } else super.getClassPath(keyPath, j)
    }

}
