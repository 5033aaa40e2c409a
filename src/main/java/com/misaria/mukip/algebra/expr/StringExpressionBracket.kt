/*
 * Holds an ordered list of StringExpression elements, which may include nested brackets.
 */
package com.misaria.mukip.algebra.expr

internal class StringExpressionBracket(val value: List<StringExpression>) : StringExpression
