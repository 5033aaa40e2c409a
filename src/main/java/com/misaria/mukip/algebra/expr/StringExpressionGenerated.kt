/*
 * Wraps an already built AlgebraExpr so it can sit among StringExpression tokens.
 */
package com.misaria.mukip.algebra.expr

internal class StringExpressionGenerated(val value: AlgebraExpr) : StringExpression
