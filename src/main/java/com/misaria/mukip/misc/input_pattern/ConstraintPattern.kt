/*
 * Reads one JSON primitive as a Constraint by passing its text to Constraint.stringToConstraint.
 * Any failure there becomes a PatternException with the same message.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.misc.Constraint
import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class ConstraintPattern(name: String, nullable: Boolean, defaultValue: Constraint?) :
    InputPattern<Constraint?>(name, nullable, defaultValue) {
    private val ns =
        if (nullable)
            "should be a nullable constraint(default = $defaultValue)"
        else
            "a constraint"

    override fun getValue(j: JsonElement?, keyName: String?): Constraint? {
        val c =
            when (j) {
                // A missing key returns early: it skips parsing and gives the default, or fails
                // when not nullable.
                null -> return if (nullable) defaultValue else throw PatternException(ns)
                !is JsonPrimitive -> throw PatternException(ns)
                else -> j.contentOrNull ?: throw PatternException(ns)
            }
        return try {
            Constraint.stringToConstraint(c)
        } catch (e: Exception) {
            throw PatternException(e.message ?: "null")
        }
    }
}
