/*
 * Exercises the JSON5 parser in three ways: a broad input using comments, quoting styles, escapes,
 * special numbers and trailing commas; number literals whose text is kept as written or
 * normalised; and malformed inputs. For malformed text the parser throws Json5SyntaxException
 * carrying the index and character where parsing stopped.
 */
package com.misaria.mukip.misc.json5

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class Json5Test {
    @Test
    fun parsesEveryJson5Feature() {
        // ${'$'} puts a literal dollar into the raw string, which would otherwise start a
        // template.
        val text = """
            // line comment
            {
                /* block
                   comment */
                zeta: 'single "quoted"',
                ${'$'}alpha_1: "esc\t\x41\u0042\'\
c",
                'b': [true, false, null, +1, .5, 5., 0x1F, -Infinity, NaN, 1e3,],
                "nested": {a: {},},
            }
        """
        val o = Json5.parseToJson5Element(text).jsonObject
        // Keys come back in source order, quoted or not, with the $ kept.
        assertEquals(listOf("zeta", "\$alpha_1", "b", "nested"), o.keys.toList())
        assertEquals(JsonPrimitive("single \"quoted\""), o["zeta"])
        assertEquals(JsonPrimitive("esc\tAB'c"), o["\$alpha_1"])
        val b = o["b"]!!.jsonArray
        assertEquals(listOf(JsonPrimitive(true), JsonPrimitive(false), JsonNull), b.take(3))
        // Most numbers keep their source text, such as ".5" and "5.", but the leading + is dropped
        // and the hex 0x1F becomes "31".
        assertEquals(
            listOf("1", ".5", "5.", "31", "-Infinity", "NaN", "1e3"),
            b.drop(3).map { it.jsonPrimitive.content }
        )
        // Index 7 is -Infinity: the three literals take 0 to 2, and +1, .5, 5. and 0x1F take 3 to
        // 6.
        assertEquals(Double.NEGATIVE_INFINITY, b[7].jsonPrimitive.double)
        assertTrue(b[8].jsonPrimitive.double.isNaN())
        assertEquals(JsonObject(mapOf("a" to JsonObject(emptyMap()))), o["nested"])
        // A comment alone between the brackets gives an empty array.
        assertEquals(JsonArray(emptyList()), Json5.parseToJson5Element("[/**/]"))
    }

    @Test
    fun numbersKeepTheirSourceText() {
        val a = Json5.parseToJson5Element("[0.10, 1.5e-7, +5, -0x10, 0XfF, -0]").jsonArray
        // Hex turns into decimal with its sign kept (-0x10 becomes "-16"), a leading + is dropped,
        // and "0.10" and "-0" keep their written form.
        assertEquals(listOf("0.10", "1.5e-7", "5", "-16", "255", "-0"), a.map { it.jsonPrimitive.content })
        assertEquals(5, a[2].jsonPrimitive.intOrNull)
        assertEquals(-16, a[3].jsonPrimitive.intOrNull)
        // No element is a string primitive, so each one reads as a number.
        assertTrue(a.none { it.jsonPrimitive.isString })
    }

    @Test
    fun syntaxErrorsGiveTheirPosition() {
        // Returns where parsing stopped as a pair of offset and character.
        fun error(text: String) = assertFailsWith<Json5SyntaxException> { Json5.parseToJson5Element(text) }
            .let { it.index to it.char }
        // Offsets start at 0: "{a: t" covers 0 to 4, so the bad 'x' of the literal is at 6.
        assertEquals(6 to 'x', error("{a: trx}"))
        // The missing comma is reported at the next key, b at offset 6.
        assertEquals(6 to 'b', error("{a: 1 b: 2}"))
        assertEquals(2 to '1', error("[01]"))
        // The Kotlin source "\\01" is the two characters \01, so the input is '\01' and the '1'
        // after the escape sits at 3.
        assertEquals(3 to '1', error("'\\01'"))
        assertEquals(4 to 'g', error("'\\xag'"))
        assertEquals(2 to '\n', error("'a\nb'"))
        assertEquals(5 to '\u0000', error("[1, 2"))
        assertEquals(6 to '\u0000', error("1 /* 2"))
        // A slash followed by neither / nor * fails at the character after it.
        assertEquals(1 to ' ', error("/ 1"))
    }
}
