package com.misaria.mukip.jpype

/**
 * Drawing surface of the front end, implemented on the Python side.
 */
interface Graphic {
    fun setPen(color: String, width: Double)
    fun newPath(x: Int, y: Int)
    fun line(x1: Int, y1: Int, x2: Int, y2: Int)
    /**
     * Adds a cubic Bezier segment from the current point through controls c1 and c2 to (x, y).
     */
    fun pathCurveTo(c1x: Int, c1y: Int, c2x: Int, c2y: Int, x: Int, y: Int)
    fun drawPath()
}
