/*
 * Gives java.awt.Point integer vector arithmetic (difference, sum, negation, length, rescaling,
 * direction tests, Chebyshev distance), and lets a point index a 2-D Int grid as grid[x][y].
 */
package com.misaria.mukip

import java.awt.Point
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign

operator fun Point.minus(o: Point): Point = Point(x - o.x, y - o.y)

operator fun Point.plus(o: Point): Point = Point(x + o.x, y + o.y)

operator fun Point.unaryMinus(): Point = Point(-x, -y)

fun Point.length(): Double = hypot(x.toDouble(), y.toDouble())

/**
 * Rescales the vector to the given Euclidean length; the zero vector stays (0, 0).
 */
fun Point.asLength(length: Double): Point {
    val l = length()
    if (l == 0.0) return Point(0, 0)
    // Each coordinate is rounded on its own, so the length is approximate: (3, 4) to length 10
    // gives (6, 8), but (1, 1) to length 1 stays (1, 1).
    return Point((x * length / l).roundToInt(), (y * length / l).roundToInt())
}

@JvmName("asLengthOf")
fun asLength(v: Point, length: Double): Point = v.asLength(length)

/**
 * Zero cross product means parallel, and a positive dot product means the same way: (1, 2) and
 * (-1, -2) fail, and a zero vector never passes.
 */
fun Point.isSameDirection(o: Point): Boolean = x * o.y == y * o.x && x * o.x + y * o.y > 0

infix fun Point.chebyshev(o: Point): Int = max(abs(x - o.x), abs(y - o.y))

/**
 * The unit step along each axis, or null for (0, 0).
 */
fun xyDirection(v: Point): Point? = if (v.x == 0 && v.y == 0) null else Point(v.x.sign, v.y.sign)

operator fun Array<Array<Int>>.get(p: Point): Int = this[p.x][p.y]

operator fun Array<Array<Int>>.set(p: Point, v: Int) {
    this[p.x][p.y] = v
}
