package com.misaria.mukip

import com.misaria.mukip.components.model.logger
import com.misaria.mukip.jpype.Graphic
import java.awt.Point
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NetworkDrawingTest {
    /** Records each drawn curve as its start point, then control 1, control 2 and end of every segment. */
    private class RecordingGraphic : Graphic {
        val curves = mutableListOf<List<Point>>()
        private var current = mutableListOf<Point>()
        override fun setPen(color: String, width: Double) {}
        override fun newPath(x: Int, y: Int) { current = mutableListOf(Point(x, y)) }
        override fun line(x1: Int, y1: Int, x2: Int, y2: Int) {}
        override fun pathCurveTo(c1x: Int, c1y: Int, c2x: Int, c2y: Int, x: Int, y: Int) {
            current += listOf(Point(c1x, c1y), Point(c2x, c2y), Point(x, y))
        }
        /**
         * newPath then makes a new list, so a stored curve is never changed afterwards.
         */
        override fun drawPath() { curves += current }
    }

    private fun draw(boxes: Map<String, Bound>, vararg links: ReactionLink) =
        RecordingGraphic().also { MuKiPUtils.networkCurve(10, boxes, links.toList(), it, 1.0, 0.0, null) }.curves

    private fun link(from: String, to: String) = ReactionLink(from.split(" "), to.split(" "))

    /**
     * A curve holds its start plus 3 points per segment, and neighbouring segments share an end.
     * For example, 7 points make 2 segments.
     */
    private fun segments(c: List<Point>) = (0 until c.size / 3).map { i -> c.subList(3 * i, 3 * i + 4) }

    /** A segment whose handle points back against its chord draws a hook. */
    private fun hooks(c: List<Point>) = segments(c).any { (p0, c1, c2, p3) ->
        val d = p3 - p0
        val c1v = c1 - p0
        val c2v = p3 - c2
        // A negative dot product means the handle points back against the chord.
        c1v.x * d.x + c1v.y * d.y < 0 || c2v.x * d.x + c2v.y * d.y < 0
    }

    private val near = mapOf(
        "E" to Bound(10, 40, 20, 40), "D" to Bound(10, 40, 60, 80),
        "B" to Bound(70, 100, 20, 40), "C" to Bound(50, 80, 60, 80)
    )

    @Test
    fun severalToSeveralDrawsOnePathPerSpeciesToOneJunction() {
        val curves = draw(near, link("E D", "B C"))
        // Each box's centre starts one path. For example, Bound(10, 40, 20, 40) gives (25, 30).
        assertEquals(near.values.map { it.midPoint() }.toSet(), curves.map { it.first() }.toSet())
        // All paths end at one shared junction.
        assertEquals(1, curves.map { it.last() }.toSet().size)
        assertTrue(curves.none { hooks(it) }, "$curves")
    }

    @Test
    fun oneToSeveralBranchesRunFromTheirBoxesToTheJunction() {
        // A left of the products, then right of them
        listOf(10 to 140, 140 to 10).forEach { (ax, px) ->
            val curves = draw(mapOf("A" to Bound(ax, ax + 30, 60, 80), "B" to Bound(px, px + 30, 0, 20), "C" to Bound(px, px + 30, 120, 140)), link("A", "B C"))
            // The path ending at A's centre (ax + 15, 70) starts at the junction.
            val junction = curves.single { it.last() == Point(ax + 15, 70) }.first()
            assertEquals(setOf(Point(px + 15, 10), Point(px + 15, 130), junction), curves.map { it.first() }.toSet())
            assertEquals(setOf(junction, Point(ax + 15, 70)), curves.map { it.last() }.toSet())
            assertTrue(curves.none { hooks(it) }, "$curves")
        }
    }

    @Test
    fun oneToOnePathGoesAroundABoxBetween() {
        val wall = Bound(50, 70, 20, 80)
        val curves = draw(mapOf("A" to Bound(0, 20, 0, 100), "W" to wall, "C" to Bound(100, 120, 0, 100)), link("A", "C"))
        assertEquals(listOf(Point(10, 50) to Point(110, 50)), curves.map { it.first() to it.last() })
        segments(curves[0]).forEach { (p0, c1, c2, p3) ->
            (0..20).map { it / 20.0 }.forEach { t ->
                val u = 1 - t
                val px = u * u * u * p0.x + 3 * u * u * t * c1.x + 3 * u * t * t * c2.x + t * t * t * p3.x
                val py = u * u * u * p0.y + 3 * u * u * t * c1.y + 3 * u * t * t * c2.y + t * t * t * p3.y
                assertTrue(px <= wall.x0 || px >= wall.x1 || py <= wall.y0 || py >= wall.y1, "($px, $py) in $wall")
            }
        }
    }

    @Test
    fun edgePointsRingTheWholeBound() {
        // Bound(Point(3, 4)) is a single cell.
        listOf(Bound(Point(3, 4)), Bound(0, 2, 0, 3)).forEach { b ->
            val ring = mutableListOf<Point>().also { r -> b.forEachEdgePoint { r += it } }
            val grown = mutableListOf<Point>().also { g -> Bound(b.x0 - 1, b.x1 + 1, b.y0 - 1, b.y1 + 1).forEachPoint { g += it } }
            // The key x * 100 + y is unique for these small coordinates, so both lists sort the
            // same way.
            assertEquals(grown.filter { !b.inside(it.x, it.y) }.sortedBy { it.x * 100 + it.y }, ring.sortedBy { it.x * 100 + it.y })
        }
    }

    @Test
    fun unreachableLinksAreSkippedWithAWarning() {
        // A is walled in by four boxes two cells thick.
        val boxes = mapOf(
            "A" to Bound(40, 50, 40, 50), "T" to Bound(20, 70, 20, 40), "U" to Bound(20, 70, 50, 70),
            "L" to Bound(20, 40, 40, 50), "R" to Bound(50, 70, 40, 50),
            "E" to Bound(0, 10, 100, 110), "F" to Bound(50, 60, 100, 110), "B" to Bound(100, 110, 0, 10)
        )
        val warnings = mutableListOf<String>()
        // logger is global. It is restored in finally so later tests log as usual.
        val old = logger
        logger = Logger.getAnonymousLogger().apply {
            useParentHandlers = false
            addHandler(object : Handler() {
                override fun publish(r: LogRecord) { warnings += r.message }
                override fun flush() {}
                override fun close() {}
            })
        }
        try {
            // E, F to nothing: a link whose products are not drawn
            val curves = draw(boxes, ReactionLink(listOf("E", "F"), listOf()), link("A", "B"), link("E A", "B F"), link("E", "B"))
            // Names are joined by ", ", so empty products leave "to " at the end.
            assertEquals(listOf("Path not found: E, F to ", "Path not found: A to B", "Path not found: E, A to B, F"), warnings)
            // Only E to B is drawn, from E's centre (5, 105) to B's centre (105, 5).
            assertEquals(listOf(Point(5, 105) to Point(105, 5)), curves.map { it.first() to it.last() })
        } finally {
            logger = old
        }
    }
}
