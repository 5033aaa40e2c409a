/*
 * A stateless singleton token with no fields, shared by all uses.
 */
package com.misaria.mukip.algebra.expr

internal object StringExpressionComma : StringExpression
