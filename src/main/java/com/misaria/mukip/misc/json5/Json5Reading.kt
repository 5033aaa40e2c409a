package com.misaria.mukip.misc.json5

// Char classes and readers shared by Json5 and Json5LooseDecoder. Each reader moves p.i past what
// it reads and consumes at least one char when p.char starts its token.

fun <T> MutableList<T>.pop(): T = removeAt(lastIndex)

/**
 * U+FEFF, the byte order mark, counts as whitespace. The SPACE_SEPARATOR category takes in the
 * other Unicode spaces.
 */
internal fun isJson5Whitespace(c: Char?) = c != null &&
        (c in "\t\n\u000B\u000C\r \u00A0\uFEFF\u2028\u2029" || c.category == CharCategory.SPACE_SEPARATOR)

internal fun isIdentifierStart(c: Char?) = c != null &&
        (c == '$' || c == '_' || c.isLetter() || c.category == CharCategory.LETTER_NUMBER)

internal fun isIdentifierPart(c: Char?) = isIdentifierStart(c) || c != null && (
        c.category == CharCategory.NON_SPACING_MARK || c.category == CharCategory.COMBINING_SPACING_MARK ||
                c.category == CharCategory.DECIMAL_DIGIT_NUMBER || c.category == CharCategory.CONNECTOR_PUNCTUATION ||
                c == '\u200C' || c == '\u200D')

/**
 * Ends a loose word; the end of input too.
 */
internal fun isLooseDelimiter(c: Char?) = c == null || isJson5Whitespace(c) || c in "{}[]:,\"'/"

/**
 * Returns null at the end of input and for a char that starts no token. inMapLeft is true in key
 * position.
 */
fun charToJson5Token(p: BaseParser, inMapLeft: Boolean): Json5Token? {
    val c = p.char ?: return null
    return when (c) {
        '{' -> Json5Token.LeftBrace
        '}' -> Json5Token.RightBrace
        '[' -> Json5Token.LeftBracket
        ']' -> Json5Token.RightBracket
        ':' -> Json5Token.Colon
        ',' -> Json5Token.Comma
        '"', '\'' -> Json5Token.StringLiteral
        '/' -> Json5Token.Comment
        else -> when {
            isJson5Whitespace(c) -> Json5Token.Whitespace
            // In key position every bare word is a key.
            !inMapLeft && (c == 't' || c == 'f') -> Json5Token.BooleanLiteral
            !inMapLeft && c == 'n' -> Json5Token.NullLiteral
            // 'I' and 'N' start Infinity and NaN. '.' starts a number like ".5".
            !inMapLeft && (c in '0'..'9' || c in "+-.IN") -> Json5Token.NumberLiteral
            isIdentifierPart(c) || c in "\\+-." -> Json5Token.Property
            else -> null
        }
    }
}

/**
 * True when the input at p.i holds literal not followed by an identifier char; p.i stays.
 */
fun peekLiteral(p: BaseParser, literal: String): Boolean =
    p.input.startsWith(literal, p.i) && !isIdentifierPart(p.input.getOrNull(p.i + literal.length))

/**
 * do-while consumes the first char even when it is a delimiter, so the reader always moves
 * forward.
 */
fun readLooseProperty(p: BaseParser) {
    do {
        p.i++
    } while (!isLooseDelimiter(p.char))
}

/**
 * Reads a number followed by a delimiter; any other word is read as a property instead.
 */
fun readLooseNumber(p: BaseParser): Json5Token {
    val start = p.i
    // Example: "12abc" scans 12, but 'a' is no delimiter, so the whole word is reread as a
    // property.
    if (scanNumber(p) && isLooseDelimiter(p.char)) return Json5Token.NumberLiteral
    p.i = start
    readLooseProperty(p)
    return Json5Token.Property
}

/**
 * An unterminated string ends before the line break or at the end of input.
 */
fun readLooseString(p: BaseParser) {
    // The opening quote is captured before moving on, so the same quote kind closes the string.
    val quote = p.char
    p.i++
    while (!p.end) {
        when (p.char) {
            quote -> {
                p.i++
                return
            }

            '\n', '\r' -> return
            '\\' -> {
                p.i++
                // "\" then CRLF continues the line as one escape
                if (p.char == '\r' && p.input.getOrNull(p.i + 1) == '\n') p.i++
                if (!p.end) p.i++
            }

            else -> p.i++
        }
    }
}

fun readWhitespace(p: BaseParser) {
    while (isJson5Whitespace(p.char)) p.i++
}

/**
 * Reads a line comment up to the line break, or a block comment to its close or the end of input;
 * a "/" that starts no comment leaves p.i unchanged.
 */
fun readLooseComment(p: BaseParser) {
    when (p.input.getOrNull(p.i + 1)) {
        '/' -> {
            p.i += 2
            // The line terminator is left for the whitespace reader.
            while (!p.end && p.input[p.i] !in "\n\r\u2028\u2029") p.i++
        }

        '*' -> {
            val close = p.input.indexOf("*/", p.i + 2)
            // An unclosed block comment runs to the end of input.
            p.i = if (close < 0) p.input.length else close + 2
        }
    }
}

/**
 * Moves p.i past a JSON5 number (sign, Infinity, NaN, hex, decimal with exponent). Returns false
 * with p.i on the first char that cannot continue it. What follows the number is not checked.
 */
internal fun scanNumber(p: BaseParser): Boolean {
    if (p.char == '+' || p.char == '-') p.i++
    if (p.char == 'I' || p.char == 'N') {
        val literal = if (p.char == 'I') "Infinity" else "NaN"
        // A partial literal such as "Infin" fails with p.i on the first char that does not match.
        for (c in literal) {
            if (p.char != c) return false
            p.i++
        }
        return true
    }
    var digits = false
    // A leading 0 takes no further integer digits. For "012" the scan stops after the 0 and the
    // caller meets the '1'.
    if (p.char == '0') {
        p.i++
        if (p.char == 'x' || p.char == 'X') {
            p.i++
            return skipDigits(p, 16)
        }
        digits = true
    } else if (skipDigits(p, 10)) {
        digits = true
    }
    if (p.char == '.') {
        p.i++
        if (skipDigits(p, 10)) digits = true
    }
    // "5." and ".5" pass, while "." alone and a lone sign fail.
    if (!digits) return false
    if (p.char == 'e' || p.char == 'E') {
        p.i++
        if (p.char == '+' || p.char == '-') p.i++
        return skipDigits(p, 10)
    }
    return true
}

/**
 * Skips ASCII digits of the radix; true when there was at least one.
 */
internal fun skipDigits(p: BaseParser, radix: Int): Boolean {
    val start = p.i
    // Non-ASCII digits would pass digitToIntOrNull, so chars are limited to below U+0080.
    while (p.char?.let { it < '\u0080' && it.digitToIntOrNull(radix) != null } == true) p.i++
    return p.i > start
}
