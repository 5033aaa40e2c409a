/*
 * Reads one JSON value as an algebra expression: a missing value gives the default when nullable,
 * a non-primitive is rejected, and any primitive's text goes to parseExpression.
 */
package com.misaria.mukip.misc.input_pattern

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.parseExpression
import com.misaria.mukip.misc.input_pattern.pattern_exception.PatternException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

class AlgebraExpressionPattern(
    name: String,
    nullable: Boolean,
    defaultValue: AlgebraExpr?,
) : InputPattern<AlgebraExpr?>(name, nullable, defaultValue) {
    /**
     * Message for a missing or non-primitive value; only the nullable form includes the default.
     */
    private val ns =
        if (nullable)
            "should be a nullable string(default = $defaultValue)"
        else
            "a string"

    override fun getValue(
        j: JsonElement?,
        keyName: String?,
    ): AlgebraExpr? = when (j) {
        null -> {
            if (nullable) defaultValue else throw PatternException(ns)
        }

        !is JsonPrimitive -> throw PatternException(ns)
        else -> try {
            // Numbers are accepted as well, because a primitive's content is its text: 3 is parsed
            // as "3".
            parseExpression(j.content)
        } catch (e: Exception) {
            throw PatternException(e.message ?: "null")
        }
    }
}
