/*
 * Token kinds reported by the loose JSON5 reader. The six fixed-char tokens carry their char; the
 * other kinds name ranges whose end is found by the Json5Reading readers.
 */
package com.misaria.mukip.misc.json5

/**
 * Kind of a range read by [Json5LooseDecoder]; the single-char tokens carry their char.
 */
sealed interface Json5Token {
    /**
     * The char a fixed-char token stands for, used to emit or match it.
     */
    sealed class FixedChar(val char: Char) : Json5Token

    data object LeftBrace : FixedChar('{')
    data object RightBrace : FixedChar('}')
    data object LeftBracket : FixedChar('[')
    data object RightBracket : FixedChar(']')
    data object Colon : FixedChar(':')
    data object Comma : FixedChar(',')

    data object BooleanLiteral : Json5Token
    data object NullLiteral : Json5Token
    data object NumberLiteral : Json5Token
    data object StringLiteral : Json5Token
    data object Property : Json5Token
    data object Whitespace : Json5Token
    data object Comment : Json5Token
}
