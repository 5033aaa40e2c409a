/*
 * Parses JSON5 text into kotlinx JsonElement trees by recursive descent. Json5 is the entry point;
 * Json5Decoder keeps one cursor i over the input, and each read method starts with i on the first
 * char of its token and leaves i just past it. skipIgnored runs before every token and separator,
 * so whitespace and comments may appear anywhere. Whitespace, line comments and numbers use the
 * shared readers in Json5Reading. Every error goes through fail, which throws Json5SyntaxException
 * with the index of the offending char.
 */
package com.misaria.mukip.misc.json5

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.math.BigInteger

object Json5 {
    /**
     * Parses a JSON5 document. Objects keep the key order of the text (a repeated key keeps its
     * first place and its last value); numbers are [Json5Number]s holding the source text, with
     * hex turned to decimal and a leading "+" dropped so the kotlinx number readers accept them.
     *
     * @throws Json5SyntaxException at the first char that cannot be read; at the end of input the
     * index is the input length and the char is '\u0000'.
     */
    fun parseToJson5Element(text: String): JsonElement = Json5Decoder(text).readDocument()
}

private class Json5Decoder(override val input: CharSequence) : BaseParser {
    override var i = 0

    fun fail(index: Int): Nothing = throw Json5SyntaxException(index, input.getOrElse(index) { '\u0000' })

    fun readDocument(): JsonElement {
        val value = readValue()
        skipIgnored()
        // Text left after the top value fails at its first char; for example "1 2" fails at the 2.
        if (!end) fail(i)
        return value
    }

    fun skipIgnored() {
        while (true) {
            readWhitespace(this)
            // A '/' here must start a comment, because no value begins with it.
            if (char != '/') return
            when (input.getOrNull(i + 1)) {
                '/' -> readLooseComment(this)
                '*' -> {
                    val close = input.indexOf("*/", i + 2)
                    if (close < 0) fail(input.length)
                    i = close + 2
                }

                else -> fail(i + 1)
            }
        }
    }

    fun readValue(): JsonElement {
        skipIgnored()
        // Any other char goes to readNumber, whose scan fails on a stray char and at end of input
        // (char null), so those cases fail at i.
        return when (char) {
            '{' -> readObject()
            '[' -> readArray()
            '"', '\'' -> JsonPrimitive(readString())
            't' -> readLiteral("true", JsonPrimitive(true))
            'f' -> readLiteral("false", JsonPrimitive(false))
            'n' -> readLiteral("null", JsonNull)
            else -> readNumber()
        }
    }

    fun readLiteral(literal: String, value: JsonElement): JsonElement {
        // Chars are matched one at a time, so "tru" fails where it stops matching; text after a
        // full literal, as in "truex", fails later at the caller's separator check.
        for (c in literal) {
            if (char != c) fail(i)
            i++
        }
        return value
    }

    fun readObject(): JsonObject {
        i++
        val map = LinkedHashMap<String, JsonElement>()
        while (true) {
            skipIgnored()
            if (char == '}') break
            // A key is either a quoted string or a bare identifier.
            val key = if (char == '"' || char == '\'') readString() else readProperty()
            skipIgnored()
            if (char != ':') fail(i)
            i++
            map[key] = readValue()
            skipIgnored()
            // After a comma the loop may meet '}', so one trailing comma is accepted; a second
            // comma fails in readProperty, and end of input fails here.
            if (char == ',') i++ else if (char != '}') fail(i)
        }
        i++
        return JsonObject(map)
    }

    fun readArray(): JsonArray {
        i++
        val list = mutableListOf<JsonElement>()
        while (true) {
            skipIgnored()
            if (char == ']') break
            list += readValue()
            skipIgnored()
            // Uses the same separator rule as objects, so a single trailing comma before ']' is
            // allowed.
            if (char == ',') i++ else if (char != ']') fail(i)
        }
        i++
        return JsonArray(list)
    }

    fun readNumber(): JsonPrimitive {
        val start = i
        if (!scanNumber(this)) fail(i)
        // "+0x10" becomes "0x10" here and then "16"; "-0x1F" keeps sign "-" and gives "-31".
        // Decimal text, including ".5" and "Infinity", is kept unchanged.
        val text = input.substring(start, i).removePrefix("+")
        val sign = if (text.startsWith('-')) "-" else ""
        val digits = text.removePrefix("-")
        val value = if (digits.startsWith("0x") || digits.startsWith("0X")) {
            sign + BigInteger(digits.substring(2), 16)
        } else text
        return JsonPrimitive(Json5Number(value))
    }

    /**
     * Reads the char given by hex digits at index, without moving i.
     */
    fun readHex(index: Int, length: Int): Char {
        for (k in index until index + length) {
            // Only ASCII hex is accepted, because digitToIntOrNull also accepts other Unicode
            // digits; an index past the end fails as well.
            if (input.getOrNull(k)?.let { it < '\u0080' && it.digitToIntOrNull(16) != null } != true) fail(k)
        }
        return input.substring(index, index + length).toInt(16).toChar()
    }

    fun readString(): String {
        // The opening quote is remembered, so the other kind of quote inside the string is an
        // ordinary char.
        val quote = char
        i++
        val sb = StringBuilder()
        while (true) {
            when (val c = char) {
                // A raw line break or the end of input ends the string with an error; only an
                // escape can carry a string over a line.
                null, '\n', '\r' -> fail(i)
                quote -> break
                '\\' -> {
                    i++
                    readEscape(sb)
                }

                else -> {
                    sb.append(c)
                    i++
                }
            }
        }
        i++
        return sb.toString()
    }

    fun readEscape(sb: StringBuilder) {
        // A backslash at the end of input fails.
        val c = char ?: fail(i)
        i++
        when (c) {
            'b' -> sb.append('\b')
            'f' -> sb.append('\u000C')
            'n' -> sb.append('\n')
            'r' -> sb.append('\r')
            't' -> sb.append('\t')
            'v' -> sb.append('\u000B')
            '0' -> if (char in '0'..'9') fail(i) else sb.append('\u0000')
            in '1'..'9' -> fail(i - 1)
            'x' -> {
                // readHex leaves i in place, so the two digits are skipped here.
                sb.append(readHex(i, 2))
                i += 2
            }

            'u' -> {
                sb.append(readHex(i, 4))
                i += 4
            }

            // line continuation
            '\r' -> if (char == '\n') i++
            '\n', '\u2028', '\u2029' -> {}
            else -> sb.append(c)
        }
    }

    /**
     * Reads an unquoted key: an identifier, where \uXXXX may stand for any of its chars.
     */
    fun readProperty(): String {
        val sb = StringBuilder()
        while (true) {
            // An escaped char counts as the char it decodes to, and that char must itself be valid
            // in an identifier.
            val escaped = char == '\\'
            val c = if (escaped) {
                if (input.getOrNull(i + 1) != 'u') fail(i + 1)
                readHex(i + 2, 4)
            } else char
            if (!(if (sb.isEmpty()) isIdentifierStart(c) else isIdentifierPart(c))) {
                // The key ends at the first char that is not part of an identifier; for example
                // "ab:" returns "ab" with i on ':'. An empty key, or an escape that decodes to a
                // char not allowed there, is an error.
                if (escaped || sb.isEmpty()) fail(i)
                return sb.toString()
            }
            // c cannot be null here, because null fails both identifier tests.
            sb.append(c!!)
            i += if (escaped) 6 else 1
        }
    }
}
