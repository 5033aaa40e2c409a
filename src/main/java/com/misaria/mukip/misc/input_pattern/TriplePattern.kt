/*
 * Parses a JSON array of exactly three elements into a Triple, reading elements 0, 1 and 2 with
 * pattern1, pattern2 and pattern3 in turn. A missing value on a nullable pattern yields
 * defaultValue, and element errors are collected with their index prefixed before anything is
 * thrown.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import com.misaria.mukip.misc.input_pattern.pattern_exception.propagate
import com.misaria.mukip.misc.input_pattern.pattern_exception.throwE
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class TriplePattern<R, S, T>(
    name: String,
    nullable: Boolean,
    defaultValue: Triple<R, S, T>?,
    val pattern1: InputPattern<R>,
    val pattern2: InputPattern<S>,
    val pattern3: InputPattern<T>,
    val typeName: String
) : InputPattern<Triple<R, S, T>?>(name, nullable, defaultValue) {
    override fun getValue(j: JsonElement?, keyName: String?): Triple<R, S, T>? {
        if (nullable && j == null) return defaultValue
        if (j !is JsonArray) throw PatternException("should be a json array of $typeName.")
        if (j.count() != 3) throw PatternException("size should be 3: $typeName.")
        val errors = ArrayList<PatternException>()
        var r1: R? = null
        var r2: S? = null
        var r3: T? = null
        // Every slot is attempted even after an earlier one fails, so one call can report each bad
        // element, tagged $0, $1 or $2.
        propagate(errors, { r1 = pattern1.getValue(j[0]) }) { it.dotBefore("$0") }
        propagate(errors, { r2 = pattern2.getValue(j[1]) }) { it.dotBefore("$1") }
        propagate(errors, { r3 = pattern3.getValue(j[2]) }) { it.dotBefore("$2") }
        errors.throwE()
        return Triple(r1!!, r2!!, r3!!)
    }
}
