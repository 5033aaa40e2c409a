/*
 * A grid step (dx, dy); reverse negates it, and isSameAxis is true when both steps move along x or
 * both move along y.
 */
package com.misaria.mukip

data class Direction(val dx: Int, val dy: Int) {
    fun reverse() = Direction(-dx, -dy)
    fun isSameAxis(other: Direction): Boolean {
        return (dx != 0 && other.dx != 0) || (dy != 0 && other.dy != 0)
    }
}
