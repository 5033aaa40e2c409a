/*
 * A stateless singleton token, so it can be compared by identity.
 */
package com.misaria.mukip.algebra.expr

internal object StringExpressionBracketRight : StringExpression
