/*
 * Turns expression text into an AlgebraExpr in three passes. tokenize scans characters into
 * operator, bracket and comma tokens, and wraps numbers and names as generated constants and
 * variables. groupBrackets folds each parenthesised run into one nested bracket token.
 * ExpressionReader then descends over a single level and starts a fresh reader for each bracket's
 * comma-separated parts. A ParseException from any pass is caught once at the top and rethrown
 * with the full text.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.expr.StringExpressionOperator.DIVIDE
import com.misaria.mukip.algebra.expr.StringExpressionOperator.MINUS
import com.misaria.mukip.algebra.expr.StringExpressionOperator.PLUS
import com.misaria.mukip.algebra.expr.StringExpressionOperator.POWER
import com.misaria.mukip.algebra.expr.StringExpressionOperator.TIMES

/**
 * Parses text such as `k * theta[CO_s] * exp(-G[0]_RT) - 1e-5 * p^2` into an expression.
 *
 * `^` binds tighter than `*` and `/`, which bind tighter than `+` and `-`; `^` groups to the right
 * and a leading minus applies to the power after it, so -x^2 is -(x^2). A variable name starts
 * with a letter or `_` and may hold square brackets with any text, and go on after them, as in
 * `theta[O2:2-_s]` or `dtheta[CO*]_dt`. Functions: ln, exp, sin, cos, gamma(x), gamma(a, x),
 * max(...) and min(...). Bad input throws an Exception that names the fault and the text.
 */
fun parseExpression(text: String): AlgebraExpr =
    try {
        // The passes must run in this order: the reader only knows grouped bracket tokens and
        // never sees a raw '(' or ')'.
        ExpressionReader(groupBrackets(tokenize(text))).readAll()
    } catch (e: ParseException) {
        // Only ParseException is rewrapped here, so any other exception passes through unchanged.
        throw Exception("Cannot parse expression \"$text\": ${e.message}")
    }

/**
 * Both functions compile to a static parseExpression(String) in the same file class, so one needs
 * another JVM name.
 */
@JvmName("parseExpressionExt")
fun String.parseExpression(): AlgebraExpr = parseExpression(this)

/**
 * Private, so callers only ever see the wrapped Exception.
 */
private class ParseException(message: String) : Exception(message)

private fun tokenize(text: String): List<StringExpression> {
    val tokens = mutableListOf<StringExpression>()
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            c.isWhitespace() -> i++
            c == '+' -> { tokens += PLUS; i++ }
            c == '-' -> { tokens += MINUS; i++ }
            c == '*' -> { tokens += TIMES; i++ }
            c == '/' -> { tokens += DIVIDE; i++ }
            c == '^' -> { tokens += POWER; i++ }
            c == '(' -> { tokens += StringExpressionBracketLeft; i++ }
            c == ')' -> { tokens += StringExpressionBracketRight; i++ }
            c == ',' -> { tokens += StringExpressionComma; i++ }
            c.isDigit() || c == '.' -> {
                // The match must start exactly at i; otherwise find could skip ahead, as with
                // ".x", where the digits sit later or nowhere.
                val m = number.find(text, i)?.takeIf { it.range.first == i }
                    ?: throw ParseException("bad number at position ${i + 1}")
                val s = m.value
                // The narrowest type wins: "3" gives Int, "3000000000" gives Long, "2.5" and "1e3"
                // give Double. A sign is never part of a number, so "-5" is unary minus applied to
                // 5.
                tokens += StringExpressionGenerated(ExprConst(s.toIntOrNull() ?: s.toLongOrNull() ?: s.toDouble()))
                i = m.range.last + 1
            }
            // Inside square brackets any character belongs to the name, including operators and
            // spaces. Scanning goes on after ']', so "dtheta[CO*]_dt" is one token.
            c.isLetter() || c == '_' -> {
                val start = i
                var depth = 0
                while (i < text.length) {
                    val d = text[i]
                    if (d == '[') depth++
                    else if (d == ']') {
                        if (depth == 0) throw ParseException("unmatched ']' at position ${i + 1}")
                        depth--
                    } else if (depth == 0 && !(d.isLetterOrDigit() || d == '_')) break
                    i++
                }
                if (depth > 0) throw ParseException("unclosed '[' in name \"${text.substring(start)}\"")
                tokens += StringExpressionGenerated(ExprVar(text.substring(start, i)))
            }
            else -> throw ParseException("unexpected character '$c' at position ${i + 1}")
        }
    }
    return tokens
}

/**
 * Digits with an optional point and fraction, or a point then digits, then an optional exponent;
 * there is no leading sign.
 */
private val number = Regex("""(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?""")

/**
 * Replaces each ( ... ) by one StringExpressionBracket holding the tokens inside.
 */
private fun groupBrackets(tokens: List<StringExpression>): List<StringExpression> {
    // A stack of the open groups; the bottom entry is the top level and is never popped.
    val stack = ArrayDeque<MutableList<StringExpression>>()
    stack.addLast(mutableListOf())
    tokens.forEach {
        when (it) {
            StringExpressionBracketLeft -> stack.addLast(mutableListOf())
            StringExpressionBracketRight -> {
                if (stack.size == 1) throw ParseException("unmatched ')'")
                val group = stack.removeLast()
                // The closed group becomes one token of its parent, so "f(a,(b))" nests two
                // levels.
                stack.last() += StringExpressionBracket(group)
            }
            else -> stack.last() += it
        }
    }
    if (stack.size > 1) throw ParseException("unmatched '('")
    return stack.first()
}

/**
 * Recursive descent over one bracket level: sum := product (+|- product)*, product := unary
 * (*|/ unary)*, unary := -unary | +unary | power, power := atom (^ unary)?.
 */
private class ExpressionReader(val tokens: List<StringExpression>) {
    /**
     * One cursor shared by the mutually recursive methods; each method consumes a token by
     * advancing it.
     */
    var i = 0

    fun readAll(): AlgebraExpr {
        if (tokens.isEmpty()) throw ParseException("empty expression")
        val e = sum()
        // Leftover tokens mean two values stand side by side. For "2 x", this reports unexpected
        // "x" after "2", because there is no implicit multiplication.
        if (i < tokens.size) throw ParseException("unexpected ${describe(tokens[i])} after \"$e\"")
        return e
    }

    private fun peek() = tokens.getOrNull(i)

    private fun sum(): AlgebraExpr {
        var e = product()
        while (true) {
            e = when (peek()) {
                // The loop groups to the left: a-b-c is (a-b)-c.
                PLUS -> { i++; e + product() }
                MINUS -> { i++; e - product() }
                else -> return e
            }
        }
    }

    private fun product(): AlgebraExpr {
        var e = unary()
        while (true) {
            e = when (peek()) {
                TIMES -> { i++; e * unary() }
                DIVIDE -> { i++; e / unary() }
                else -> return e
            }
        }
    }

    private fun unary(): AlgebraExpr = when (peek()) {
        // Signs stack, so "--x" is -(-x).
        MINUS -> { i++; -unary() }
        PLUS -> { i++; unary() }
        else -> power()
    }

    private fun power(): AlgebraExpr {
        val base = atom()
        // The exponent is read by unary, which leads back to power, so 2^3^2 is 2^(3^2) and 2^-1
        // is accepted.
        if (peek() != POWER) return base
        i++
        return base.pow(unary())
    }

    private fun atom(): AlgebraExpr {
        val t = peek() ?: throw ParseException("expression ends where a value is expected")
        i++
        return when (t) {
            is StringExpressionBracket -> arguments(t).singleOrNull() ?: throw ParseException("',' outside a function call")
            is StringExpressionGenerated -> {
                val next = peek()
                // Only a variable followed directly by a bracket is a call. A constant before '('
                // is left for readAll to reject.
                if (t.value is ExprVar && next is StringExpressionBracket) {
                    i++
                    function(t.value.name, arguments(next))
                } else t.value
            }
            else -> throw ParseException("unexpected ${describe(t)} where a value is expected")
        }
    }

    /**
     * Only commas at this level split arguments, since inner ones sit in nested brackets. "()" and
     * "(a,)" yield an empty part, and readAll rejects it.
     */
    private fun arguments(b: StringExpressionBracket): List<AlgebraExpr> {
        val args = mutableListOf(mutableListOf<StringExpression>())
        b.value.forEach { if (it == StringExpressionComma) args += mutableListOf<StringExpression>() else args.last() += it }
        // Each argument gets its own reader and cursor, so its tokens must be used up completely.
        return args.map { ExpressionReader(it).readAll() }
    }

    private fun function(name: String, args: List<AlgebraExpr>): AlgebraExpr {
        // A vararg of allowed counts; gamma passes 1 and 2.
        fun arity(vararg n: Int) {
            if (args.size !in n) throw ParseException("$name takes ${n.joinToString(" or ")} argument(s), not ${args.size}")
        }
        // There is always at least one argument, so min's reduce has input. min(a,b,c) becomes
        // minExpr(minExpr(a,b),c).
        return when (name) {
            "ln" -> { arity(1); ExprLn(args[0]) }
            "exp" -> { arity(1); ExprPow(ExprConst.EE, args[0]) }
            "sin" -> { arity(1); ExprSin(args[0]) }
            "cos" -> { arity(1); ExprCos(args[0]) }
            "gamma" -> { arity(1, 2); if (args.size == 1) ExprGamma(args[0]) else ExprIncompleteGamma(args[0], args[1]) }
            "max" -> ExprMax(args)
            "min" -> args.reduce { a, b -> ExprPiecewise.minExpr(a, b) }
            else -> throw ParseException("unknown function \"$name\"")
        }
    }

    /**
     * Gives the token text used in error messages. The operator symbol is taken from the string by
     * the enum's ordinal, so it follows the declaration order of StringExpressionOperator.
     */
    private fun describe(t: StringExpression) = when (t) {
        is StringExpressionGenerated -> "\"${t.value}\""
        is StringExpressionBracket -> "'('"
        StringExpressionComma -> "','"
        is StringExpressionOperator -> "operator '${"+-*/^"[t.ordinal]}'"
        else -> t.toString()
    }
}
