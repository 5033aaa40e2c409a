/*
 * Holds an ordered polyline of integer points and measures it by summing chebyshev steps between
 * neighbours. plus, copy and cut return new Path objects and leave the receiver unchanged.
 */
package com.misaria.mukip

import java.awt.Point

class Path(length: Int = 0) : ArrayList<Point>(length) {
    /**
     * Copy and add a [Point] to the end.
     */
    operator fun plus(p: Point): Path {
        val np = Path(size + 1)
        for (pt in this) np.add(pt)
        np.add(p)
        return np
    }

    fun length(): Int {
        var i = 0
        // For an empty or single-point path this range is empty, so the length is 0.
        for (it in 0 until size - 1) {
            i += get(it) chebyshev get(it + 1)
        }
        return i
    }

    /**
     * Adds the step from startPt into the path and the step out to endPt; with no points it is
     * just startPt to endPt.
     */
    fun length(startPt: Point, endPt: Point): Int {
        return if (isEmpty()) {
            startPt chebyshev endPt
        } else {
            startPt.chebyshev(first()) + length() + last().chebyshev(endPt)
        }
    }

    /**
     * Copy the points into a new [Path].
     */
    fun copy(): Path {
        val np = Path(size)
        for (it in this) np.add(it)
        return np
    }

    /**
     * Return `(Path[0..position], Path[position until size])`.
     */
    fun cut(position: Int): Pair<Path, Path> {
        val p1 = Path(position)
        val p2 = Path(size - position)
        // Both ranges include position, so that point ends up in both halves: size 5 and cut(2)
        // give indices 0..2 and 2..4.
        for (i in 0..position) p1.add(this[i])
        for (i in position until size) p2.add(this[i])
        return p1 to p2
    }

    fun directionAt(index: Int): Point? {
        if (size < 2) {
            return null
        }
        // Index 0 has no previous point, so it reuses the direction of the first segment.
        return if (index == 0) {
            xyDirection(this[1] - this[0])
        } else {
            xyDirection(this[index] - this[index - 1])
        }
    }

    override fun toString(): String {
        return joinToString(separator = "; ", prefix = "Path[", postfix = "]") {
            String.format("(%d, %d)", it.x, it.y)
        }
    }

    fun endVector(length: Double, p: Point): Point {
        return if (isNotEmpty()) {
            asLength(p - last(), length)
        } else {
            Point(0, 0)
        }
    }

    fun startVector(length: Double, p: Point): Point {
        return if (isNotEmpty()) {
            asLength(first() - p, length)
        } else {
            Point(0, 0)
        }
    }
}
