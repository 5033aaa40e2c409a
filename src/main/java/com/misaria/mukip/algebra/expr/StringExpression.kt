/*
 * Sealed marker type, so every implementation must sit in this module and package.
 */
package com.misaria.mukip.algebra.expr

internal sealed interface StringExpression
