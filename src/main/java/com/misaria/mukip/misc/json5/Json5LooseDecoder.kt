/*
 * Splits the input into ranges that cover it from end to end and tags each span with a token, then
 * maps each key and value to its source range by path. read moves the cursor i over the input. At
 * each step it asks charToJson5Token what starts at the cursor and consumes that token with a
 * matching reader. Meanwhile, scopes tracks open braces and brackets so that key positions can be
 * found. readRange calls read and replays the ranges through a Json5Path stack, storing each
 * content span and each closed container under its path string.
 */
package com.misaria.mukip.misc.json5

// a JSON5-like decoder, that is loose but still decodes main structures
// spans between recognised tokens are kept as ranges without a token
class Json5LooseDecoder(override val input: CharSequence) : BaseParser {
    override var i = 0

    /**
     * Stack of open LeftBrace and LeftBracket tokens; a closer pops only when it matches the top,
     * so stray closers leave it unchanged.
     */
    val scopes = mutableListOf<Json5Token>()
    val ranges = mutableListOf<Json5LooseRange>()

    /**
     * Walks back over whitespace and comments; a gap range with a null token stops the search and
     * yields null, as does an empty list.
     */
    val lastVisibleToken: Json5Token?
        get() {
            for (i in ranges.lastIndex downTo 0) {
                val token = ranges[i].token
                if (token != Json5Token.Whitespace && token != Json5Token.Comment) return token
            }
            return null
        }

    /**
     * Keeps ranges contiguous from offset 0 by turning any gap before start into a null-token
     * range; for example, with ranges ending at 3, addRange(5, 7, StringLiteral) first adds (3, 5,
     * null).
     */
    fun addRange(start: Int, end: Int, token: Json5Token) {
        if (ranges.isEmpty()) {
            if (start != 0) {
                ranges.add(Json5LooseRange(0, start, null))
            }
        } else {
            val lastRange = ranges.last()
            if (lastRange.end != start) {
                ranges.add(Json5LooseRange(lastRange.end, start, null))
            }
        }
        ranges.add(Json5LooseRange(start, end, token))
    }

    fun read(): List<Json5LooseRange> {
        while (!end) {

            // True only inside an object right after { or a comma, the position where a key is
            // expected; the flag is passed to charToJson5Token.
            val inMapLeft = if (scopes.lastOrNull() == Json5Token.LeftBrace) {
                val visible = lastVisibleToken
                visible == Json5Token.Comma || visible == Json5Token.LeftBrace
            } else false

            when (val token = charToJson5Token(this, inMapLeft)) {
                is Json5Token.FixedChar -> {
                    // A fixed character is one character wide, so its range is [i, i + 1).
                    val i = this.i
                    this.i++
                    addRange(i, this.i, token)
                    when (token) {
                        Json5Token.LeftBrace, Json5Token.LeftBracket -> scopes.add(token)
                        Json5Token.RightBrace -> {
                            if (scopes.lastOrNull() == Json5Token.LeftBrace) {
                                scopes.pop()
                            }
                        }

                        Json5Token.RightBracket -> {
                            if (scopes.lastOrNull() == Json5Token.LeftBracket) {
                                scopes.pop()
                            }
                        }

                        else -> {}
                    }
                }

                Json5Token.BooleanLiteral -> {
                    val i = this.i
                    // When neither literal matches at the cursor, the text is read as a property
                    // and recorded as Property.
                    if (peekLiteral(this, "true")) {
                        this.i += 4
                        addRange(i, this.i, token)
                    } else if (peekLiteral(this, "false")) {
                        this.i += 5
                        addRange(i, this.i, token)
                    } else {
                        readLooseProperty(this)
                        addRange(i, this.i, Json5Token.Property)
                    }
                }


                Json5Token.NullLiteral -> {
                    val i = this.i
                    if (peekLiteral(this, "null")) {
                        this.i += 4
                        addRange(i, this.i, token)
                    } else {
                        readLooseProperty(this)
                        addRange(i, this.i, Json5Token.Property)
                    }
                }

                Json5Token.NumberLiteral -> {
                    val i = this.i
                    // readLooseNumber decides the final token, which may differ from
                    // NumberLiteral.
                    val actualToken = readLooseNumber(this)
                    addRange(i, this.i, actualToken)
                }

                Json5Token.StringLiteral -> {
                    val i = this.i
                    readLooseString(this)
                    addRange(i, this.i, token)
                }

                Json5Token.Property -> {
                    val i = this.i
                    readLooseProperty(this)
                    addRange(i, this.i, token)
                }

                Json5Token.Whitespace -> {
                    val i = this.i
                    readWhitespace(this)
                    addRange(i, this.i, token)
                }

                Json5Token.Comment -> {
                    val i = this.i
                    readLooseComment(this)
                    // If the comment reader consumed nothing, the cursor still moves on by one
                    // character so the loop cannot stall; that character ends up in a gap range.
                    if (this.i > i) {
                        addRange(i, this.i, token)
                    } else {
                        this.i++
                    }
                }

                // Unrecognised characters are skipped without a range; addRange or the tail step
                // below later covers them with null ranges.
                null -> this.i++
            }
        }

        // Fills the tail after the last token with a null range; when no token was found at all,
        // the list stays empty.
        if (ranges.isNotEmpty()) {
            val last = ranges.last()
            if (last.end != input.length) {
                ranges.add(Json5LooseRange(ranges.last().end, input.length, null))
            }
        }
        return ranges
    }


    /**
     * Returns a map from path to range for the last occurrence of each path, plus the displaced
     * ranges of repeated keys. For {"a":[1]} the map holds a$k=(1,4), a.$0=(6,7) and a=(5,8); the
     * root object has no parent term, so it is not recorded.
     */
    fun readRange(): Pair<Map<String, SourceRange>, List<Pair<String, SourceRange>>> {
        val tokenList = read()
        val rangeMap = mutableMapOf<String, SourceRange>()
        val duplicateRange = mutableListOf<Pair<String, SourceRange>>()
        val path = Json5Path()

        // any failure ends the walk; whatever was collected so far is returned
        try {
            tokenList.forEach {
                val token = it.token ?: return@forEach

                when (token) {
                    Json5Token.BooleanLiteral, Json5Token.NullLiteral, Json5Token.NumberLiteral, Json5Token.StringLiteral, Json5Token.Property -> {
                        handleContent(path, rangeMap, duplicateRange, it.start, it.end)
                    }

                    // The colon switches the innermost object from key to value; outside an
                    // object, the cast or last() throws and the walk stops.
                    Json5Token.Colon -> {
                        (path.last() as Json5PathObject).isValue = true
                    }

                    Json5Token.LeftBracket -> {
                        path += Json5PathArray(it.start)
                    }

                    Json5Token.LeftBrace -> {
                        path += Json5PathObject(it.start)
                    }

                    // The closed container is popped first, so its full span from opener to closer
                    // is stored under the parent's path.
                    Json5Token.RightBracket, Json5Token.RightBrace -> {
                        handleContent(path, rangeMap, duplicateRange, path.pop().startIndex, it.end)
                    }

                    // A comma starts the next entry: an object expects a new key, and an array
                    // moves to the next index.
                    Json5Token.Comma -> {
                        when (val last = path.last()) {
                            is Json5PathObject -> {
                                last.key = null
                                last.isValue = false
                            }

                            is Json5PathArray -> last.index++
                        }
                    }

                    Json5Token.Comment, Json5Token.Whitespace -> {}
                }
            }
        } catch (e: Throwable) {
            // nop
        }

        return rangeMap to duplicateRange
    }

    private fun handleContent(
        path: Json5Path,
        rangeMap: MutableMap<String, SourceRange>,
        duplicateRange: MutableList<Pair<String, SourceRange>>,
        start: Int,
        end: Int
    ) {
        // Content with no enclosing container, such as a top-level scalar or the root's own span,
        // is not recorded.
        val last = path.lastOrNull() ?: return
        if (last is Json5PathObject && !last.isValue) {
            // Quotes around the key are stripped, so "a", 'a' and a give the same path; a key still
            // being typed, such as "a or a lone ", loses its opening quote.
            var key = input.subSequence(start, end).toString()
            if (
                key.startsWith('"') ||
                key.startsWith('\'')
            ) {
                key = key.substring(1).removeSuffix(key.take(1))
            }
            last.key = key

            // sk ends in $k, so dropLast(2) gives the path of this key's value. On a repeat, the
            // old key range is saved, and every entry whose path starts with that prefix is
            // cleared, including the old value and its children. For {a:1,a:2}, duplicateRange
            // gets a$k=(1,2) and the map ends with a$k=(5,6) and a=(7,8).
            val sk = path.toString()
            if (rangeMap.containsKey(sk)) {
                val range = rangeMap[sk]!!
                duplicateRange.add(sk to range)
                val parentPath = sk.dropLast(2)
                rangeMap.keys.filter { it.startsWith(parentPath) }.forEach { delKey ->
                    rangeMap.remove(delKey)
                }
            }
        }
        // A key's own range is stored under its $k path; any other content is stored under its
        // value or element path.
        rangeMap[path.toString()] = SourceRange(start, end)
    }
}
