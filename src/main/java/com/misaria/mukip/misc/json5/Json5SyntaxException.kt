/*
 * An error that carries the offset and character that failed to parse, and reports both in its
 * message.
 */
package com.misaria.mukip.misc.json5

class Json5SyntaxException(val index: Int, val char: Char) :
    Exception("Unexpected Char: $char at index $index")
