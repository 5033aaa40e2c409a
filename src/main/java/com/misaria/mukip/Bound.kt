/*
 * A half-open integer rectangle, x0 until x1 by y0 until y1, with membership tests and visitors
 * over its cells and the ring just outside them.
 */
package com.misaria.mukip

import java.awt.Point

data class Bound(val x0: Int, val x1: Int, val y0: Int, val y1: Int) {

    /**
     * Point (3,4) becomes the one-cell bound x 3 until 4, y 4 until 5.
     */
    constructor(p: Point) : this(p.x, p.x + 1, p.y, p.y + 1)

    fun forEachPoint(action: (Point) -> Unit) {
        for (x in x0 until x1) {
            for (y in y0 until y1) {
                action(Point(x, y))
            }
        }
    }

    /**
     * Integer division truncates, so x0=0, x1=3 gives a midpoint x of 1.
     */
    fun midPoint() = Point((x0 + x1) / 2, (y0 + y1) / 2)

    fun inside(x: Int, y: Int): Boolean {
        if (x < x0) return false
        if (x >= x1) return false
        if (y < y0) return false
        if (y >= y1) return false
        return true
    }

    // True when the point lies within the bound grown by one cell on each side
    fun atBorder(x: Int, y: Int): Boolean {
        if (x < x0 - 1) return false
        if (x > x1) return false
        if (y < y0 - 1) return false
        if (y > y1) return false
        return true
    }

    // Visits points on the ring just outside the bound
    fun forEachEdgePoint(action: (Point) -> Unit) {
        for (x in (x0 - 1)..x1) {
            action(Point(x, y0 - 1))
        }
        for (x in (x0 - 1)..x1) {
            action(Point(x, y1))
        }
        // The sides skip rows y0-1 and y1 because the loops above already visited those corners,
        // so a one-cell bound yields eight points.
        for (y in y0 until y1) {
            action(Point(x0 - 1, y))
        }
        for (y in y0 until y1) {
            action(Point(x1, y))
        }
    }

}
