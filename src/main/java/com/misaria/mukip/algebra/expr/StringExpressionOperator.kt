/*
 * Five operator tokens, each a singleton enum constant that is also a StringExpression.
 */
package com.misaria.mukip.algebra.expr

internal enum class StringExpressionOperator : StringExpression {
    PLUS, MINUS, TIMES, DIVIDE, POWER
}
