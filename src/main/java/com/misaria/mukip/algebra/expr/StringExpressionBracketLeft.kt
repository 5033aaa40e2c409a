/*
 * A stateless singleton token, so every use is the same instance.
 */
package com.misaria.mukip.algebra.expr

internal object StringExpressionBracketLeft : StringExpression
