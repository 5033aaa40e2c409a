/*
 * Static helpers, exposed with @JvmStatic so callers outside Kotlin can use them: wrappers for
 * JSON5 parsing and class lookup, validators for expressions, sites, species names and
 * constraints, and a router that draws a reaction network. networkCurve lays a grid of
 * interval-sized cells over the species boxes and marks the boxes as blocked. For each link it
 * routes cells with findPath11 (A*) for one-to-one links, findPath1N for links where one side has
 * a single species, and findPathNN otherwise. trimPath reduces a cell path to corners and drops
 * any corner that a clear straight line can skip. drawCurve turns the corners into cubic Bézier
 * segments on the Graphic, and getNodePos shares the nodesMemory counter across all links, so
 * lines through the same cell are offset from each other.
 */
package com.misaria.mukip

import com.misaria.mukip.algebra.expr.parseExpression
import com.misaria.mukip.components.ComponentsLoader
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.jpype.Graphic
import com.misaria.mukip.jpype.PyInteraction
import com.misaria.mukip.misc.Constraint
import com.misaria.mukip.misc.json5.Json5
import com.misaria.mukip.species.Species
import java.awt.Point
import java.util.PriorityQueue
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonElement

object MuKiPUtils {
    @JvmStatic
    fun toDouble(n: Number): Double {
        return n.toDouble()
    }

    @JvmStatic
    fun genJsonElement(s: String): JsonElement {
        return Json5.parseToJson5Element(s)
    }

    @JvmStatic
    fun getClass(name: String): Class<*>? {
        return ComponentsLoader.getClass(name)
    }

    /**
     * Copies the varargs through a List into a new IntArray; da does the same for doubles.
     */
    @JvmStatic
    fun ia(vararg i: Int) = i.toList().toIntArray()

    @JvmStatic
    fun da(vararg i: Double) = i.toList().toDoubleArray()

    /**
     * Returns "pass" when the parsed expression has no variable or only p, as in "2*p+1". An
     * expression such as "x+p" gets the rejection text, and a parse failure returns the
     * exception's message, or "null" when it has none.
     */
    @JvmStatic
    fun isValidateExpression(expr: String): String {
        return try {
            val variables = parseExpression(expr).variables
            if (variables.isEmpty() || (variables.size == 1 && variables.contains("p")))
                "pass"
            else
                "Only 'p' can exist in the expression as a variable."
        } catch (e: Exception) {
            e.message ?: "null"
        }
    }

    /**
     * matches() requires the whole string to be one or more lowercase ASCII letters: "oh" passes,
     * while "Oh", "o2" and "" fail.
     */
    val standardSiteFormat: Pattern = Pattern.compile("[a-z]+")

    @JvmStatic
    fun isValidSite(site: String): Boolean {
        return standardSiteFormat.matcher(site).matches()
    }

    /**
     * Tries the species pattern first and maps its named group site: g, l and aq become gas,
     * liquid and aqua, and any other site becomes solid. A name that only fits Species.siteFormat
     * is a site, and anything else gives null.
     */
    @JvmStatic
    fun speciesType(name: String): String? {
        val speciesMatcher = Species.speciesFormat.matcher(name)
        if (speciesMatcher.matches()) {
            return when (speciesMatcher.group("site")) {
                "g" -> "gas"
                "l" -> "liquid"
                "aq" -> "aqua"
                else -> "solid"
            }
        }
        val siteMatcher = Species.siteFormat.matcher(name)
        if (siteMatcher.matches()) {
            return "site"
        }
        return null
    }

    /**
     * Reports only whether parsing throws; the parsed constraint is discarded.
     */
    @JvmStatic
    fun checkConstraint(s: String?): Boolean {
        return try {
            Constraint.stringToConstraint(s)
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun bound(x0: Int, x1: Int, y0: Int, y1: Int): Bound {
        return Bound(x0, x1, y0, y1)
    }

    /**
     * Takes the same arguments as networkCurve. Any Exception it raises, for example a species
     * name missing from positions hitting a !! lookup, is printed and swallowed, and curves drawn
     * before the failure stay on g.
     */
    @JvmStatic
    fun tryNetworkCurve(
        interval: Int,
        positions: Map<String, Bound>,
        links: List<ReactionLink>, // {initialStates, finalStates}
        g: Graphic,
        width: Double,
        control: Double,
        rates: List<Pair<String, Boolean>>?
    ) {
        try {
            networkCurve(interval, positions, links, g, width, control, rates)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds one link per reaction, in model.reactions.values order, keeping state order and only
     * the names found in ref. networkCurve reads rates by the same index, so the two lists must
     * stay aligned. A reaction with no referenced reactant gives an empty initial list, which
     * networkCurve skips.
     */
    @JvmStatic
    fun reactionLinks(model: KineticModel, ref: Iterable<String>): List<ReactionLink> {
        return model.reactions.values.map { r ->
            val initialSpecies = r.initialState.map { i -> i.first.name }.filter { i -> ref.contains(i) }
            val finalSpecies = r.finalState.map { i -> i.first.name }.filter { i -> ref.contains(i) }
            ReactionLink(initialSpecies, finalSpecies)
        }

    }

    @JvmStatic
    fun networkCurve(
        interval: Int,
        positions: Map<String, Bound>,
        links: List<ReactionLink>,
        g: Graphic,
        width: Double,
        control: Double,
        rates: List<Pair<String, Boolean>>?
    ) {
        val xSpan = positions.values.minOf { i -> i.x0 } to positions.values.maxOf { i -> i.x1 }
        val x = (xSpan.first until xSpan.second + interval step interval).toList()
        val ySpan = positions.values.minOf { i -> i.y0 } to positions.values.maxOf { i -> i.y1 }
        val y = (ySpan.first until ySpan.second + interval step interval).toList()
        // Per-cell offset counter for getNodePos, shared by every link drawn in this call; it is
        // sized by grid lines, so it is one larger each way than obstacles.
        val nodesMemory = Array(x.size) { Array(y.size) { 0 } }
        // Pixel spacing between parallel lines that pass through the same cell.
        val nodeInt = 5
        val obstacles = Array(x.size - 1) { Array(y.size - 1) { false } }
        // Converts each pixel box to the half-open cell-index range it covers and blocks those
        // cells, so routes go around every box, their own included. Searches therefore begin at
        // startBound.forEachEdgePoint and stop at endBound.atBorder rather than inside a box.
        val ranges = positions.mapValues { (_, i) ->
            val xRange = getRange(x, i.x0, i.x1)
            val yRange = getRange(y, i.y0, i.y1)
            xRange.first.until(xRange.second).forEach { xi ->
                yRange.first.until(yRange.second).forEach { yi ->
                    obstacles[xi][yi] = true
                }
            }
            Bound(xRange.first, xRange.second, yRange.first, yRange.second)
        }

        // Handle length for Bézier control points, 1.5 cells: 30 px at interval 20. drawCurve caps
        // it per segment.
        val ctrl = 1.5 * interval
        links.forEachIndexed { i, r ->
            if (r.initialStates.isEmpty()) return@forEachIndexed

            // With rates, entry i's first string is repeated three times after '#', so "80" gives
            // "#808080". rates is read by link index, so it needs an entry for every link that
            // reaches this point.
            g.setPen(
                if (rates == null) "black" else "#${rates[i].first}${rates[i].first}${rates[i].first}",
                width
            )
            // A -> B
            if (r.initialStates.size == 1 && r.finalStates.size == 1) {
                val p: Path? = findPath11(ranges, obstacles, x, y, r.initialStates[0], r.finalStates[0])
                if (p == null) {
                    logger?.warning("Path not found: $r")
                    return@forEachIndexed
                }
                // Endpoints are the pixel box centres, so the curve leaves from the middle of the
                // box and bends through the trimmed corners.
                val o1 = positions[r.initialStates[0]]!!.midPoint()
                val o2 = positions[r.finalStates[0]]!!.midPoint()
                drawCurve(g, ctrl, nodesMemory, x, interval, nodeInt, y, o1, null, o2, null, p)
            } else if (r.initialStates.size == 1) {        // A -> BX
                // inPaths come back in the order of finalStates, which the zip below relies on.
                // With no products there is no source to route, and findPath1N returns null.
                val connection = findPath1N(ranges, obstacles, x, y, r.finalStates, r.initialStates[0])
                if (connection == null) {
                    logger?.warning("Path not found: $r")
                    return@forEachIndexed
                }
                val itp = connection.junction
                val p1 = connection.inPaths
                val p2 = connection.outPath
                val dir = connection.direction
                // getNodePos is taken once per link, so the junction claims a single offset slot
                // and all curves of this link meet at that same point.
                val it: Point = getNodePos(nodesMemory, x, interval, nodeInt, y, itp)
                val o1 = positions[r.initialStates[0]]!!.midPoint()
                // The products are findPath1N's sources, so the merge direction points to A: the curve
                // to A leaves the junction along it and the branches from the products arrive along it.
                drawCurve(g, ctrl, nodesMemory, x, interval, nodeInt, y, it, dir, o1, null, p2)

                p1.zip(r.finalStates).forEach { (p, sp) ->
                    val o2 = positions[sp]!!.midPoint()
                    drawCurve(g, ctrl, nodesMemory, x, interval, nodeInt, y, o2, null, it, dir?.let { d -> -d }, p)
                }
            } else if (r.finalStates.size == 1) {
                // Mirrors the case above with reactants as sources: each reactant curve ends at
                // the junction, then one curve leaves along dir to the product.
                val connection = findPath1N(ranges, obstacles, x, y, r.initialStates, r.finalStates[0])
                if (connection == null) {
                    logger?.warning("Path not found: $r")
                    return@forEachIndexed
                }
                val itp = connection.junction
                val p1 = connection.inPaths
                val p2 = connection.outPath
                val dir = connection.direction
                val it: Point = getNodePos(nodesMemory, x, interval, nodeInt, y, itp)
                p1.zip(r.initialStates).forEach { (p, sp) ->
                    val o2 = positions[sp]!!.midPoint()
                    drawCurve(g, ctrl, nodesMemory, x, interval, nodeInt, y, o2, null, it, dir?.let { d -> -d }, p)
                }
                val o2 = positions[r.finalStates[0]]!!.midPoint()
                drawCurve(g, ctrl, nodesMemory, x, interval, nodeInt, y, it, dir, o2, null, p2)
            } else {
                // Reaching here means at least two reactants and either zero or at least two
                // products; zero products make findPathNN return null.
                val connection = findPathNN(x, y, ranges, obstacles, r)
                if (connection == null) {
                    logger?.warning("Path not found: $r")
                    return@forEachIndexed
                }
                val itp = connection.junction
                val p1 = connection.inPaths
                val it: Point = getNodePos(nodesMemory, x, interval, nodeInt, y, itp)
                // Each side's anchor is the centre of its path's last corner before the junction,
                // or the box centre when trimming left the path empty. ptIs and ptFs are read
                // before the loop below drops first corners.
                val ptIs = r.initialStates.map { s -> p1[s]!!.lastOrNull()?.let { c -> getNodePosNoOffset(x, interval, y, c) } ?: positions[s]!!.midPoint() }
                // The centroids use integer division. Both lists are non-empty here, since each
                // side has two or more species.
                val ptIsC = Point(ptIs.sumOf { i -> i.x } / ptIs.size, ptIs.sumOf { i -> i.y } / ptIs.size)
                val ptFs = r.finalStates.map { s -> p1[s]!!.lastOrNull()?.let { c -> getNodePosNoOffset(x, interval, y, c) } ?: positions[s]!!.midPoint() }
                val ptFsC = Point(ptFs.sumOf { i -> i.x } / ptFs.size, ptFs.sumOf { i -> i.y } / ptFs.size)
                // dir points from the reactants' centroid to the products' centroid, e.g. (100,40)
                // - (20,40) = (80,0). Reactant curves pass -dir, so their junction handle sits on
                // the reactant side, and product curves pass dir.
                val dir = ptFsC - ptIsC
                p1.forEach { (sp, path) ->
                    path.removeFirstOrNull()
                    val o2 = positions[sp]!!.midPoint()
                    drawCurve(g, ctrl, nodesMemory, x, interval, nodeInt, y, o2, null, it, if (r.initialStates.contains(sp)) -dir else dir, path)
                }
            }
        }
    }

    @JvmStatic
    fun getComponentNames(className: String): List<String> {
        return try {
            val c = getClass(className)!!
            ComponentsLoader.getComponentList(c).map { it.name }
        } catch (e: Exception) {
            listOf()
        }
    }

    @JvmStatic
    fun reactionModel(jsonContent: String, path: String, pi: PyInteraction = PyInteraction()): KineticModel {
        return KineticModel.reactionModel(jsonContent, path, pi)
    }

    /**
     * Tests the straight segment between two cells against blocked cells, sweeping columns from
     * left to right. Every cell it touches, both ends included, must be free, and cells beyond the
     * grid count as free.
     */
    private fun isDirectLineSafe(obstacles: Array<Array<Boolean>>, a: Point, b: Point): Boolean {
        // Ordering the endpoints by x lets the sloped loop walk x1..x2 upward, while y may rise or
        // fall.
        val (x1, y1) = if (a.x <= b.x) a.x to a.y else b.x to b.y
        val (x2, y2) = if (a.x <= b.x) b.x to b.y else a.x to a.y

        val dx = x2 - x1.toDouble()
        val dy = y2 - y1.toDouble()

        // Axis-aligned segments check every cell between the ends inclusive. The range is built
        // from low to high because a descending .. range would be empty.
        if (x1 == x2) {
            for (y0 in if (y1 < y2) y1..y2 else y2..y1) {
                if (isGridCollision(obstacles, Point(x1, y0))) return false
            }
            return true
        }
        if (y1 == y2) {
            for (x0 in if (x1 < x2) x1..x2 else x2..x1) {
                if (isGridCollision(obstacles, Point(x0, y1))) return false
            }
            return true
        }
        val k = dy / dx
        for (x0 in x1..x2) {
            // 每个 x 我们检查一个跨度的 y
            val yl = y1 + 0.5 + k * (x0 - x1 - 0.5)
            val yr = y1 + 0.5 + k * (x0 - x1 + 0.5)
            val yi = floor(min(yl, yr)).toInt()
            val ya = ceil(max(yl, yr)).toInt()
            for (y0 in yi..ya) {
                if (isGridCollision(obstacles, Point(x0, y0))) return false
            }
        }
        return true
    }

    /**
     * Manhattan distance from p to endBound's centre, plus half the mean Manhattan distance to
     * midPoints when given. The extra term is computed in Int and truncates: distances 7 and 4
     * give 11/2/2 = 2. It pulls the search toward the other species, so a trunk passes near them.
     */
    private fun heuristic(endBound: Bound, midPoints: List<Point>?, p: Point): Double {
        val c = endBound.midPoint()
        val m1 = kotlin.math.abs(p.x - c.x) + kotlin.math.abs(p.y - c.y)
        val m2 = if (midPoints == null) .0
        else p.let { p -> midPoints.sumOf { i -> kotlin.math.abs(p.x - i.x) + kotlin.math.abs(p.y - i.y) } }
            .let { i -> (i / midPoints.size / 2).toDouble() }
        return m1 + m2
    }

    private fun calculateBestDirection(ranges: Map<String, Bound>, jc: Point, target: String): Point {
        val targetCenter = ranges[target]!!.midPoint()
        val dx = kotlin.math.sign((targetCenter.x - jc.x).toDouble()).toInt()
        val dy = kotlin.math.sign((targetCenter.y - jc.y).toDouble()).toInt()

        // 优先沿距离较远的轴向进行直连偏好
        return if (kotlin.math.abs(targetCenter.x - jc.x) > kotlin.math.abs(targetCenter.y - jc.y)) {
            Point(dx, 0)
        } else {
            Point(0, dy)
        }
    }

    /**
     * Returns the pixel centre of cell n, shifted diagonally by the cell's next offset, and
     * advances its counter. The stored value goes 0, 1, -1, 2, -2, so with nodeInt 5 the first
     * five uses land at 0, +5, -5, +10 and -10 px.
     */
    private fun getNodePos(
        nodesMemory: Array<Array<Int>>,
        x: List<Int>,
        interval: Int,
        nodeInt: Int,
        y: List<Int>,
        n: Point
    ): Point {
        val node = nodesMemory[n]
        nodesMemory[n] = if (node > 0) (-node) else (-node + 1)
        return Point(
            x[n.x] + interval / 2 + node * nodeInt,
            y[n.y] + interval / 2 + node * nodeInt
        )
    }

    /**
     * Gives the same cell centre as getNodePos, but reads and changes no counter.
     */
    private fun getNodePosNoOffset(
        x: List<Int>,
        interval: Int,
        y: List<Int>,
        n: Point
    ): Point {
        return Point(
            x[n.x] + interval / 2,
            y[n.y] + interval / 2
        )
    }


    private fun getRange(scale: List<Int>, left: Int, right: Int): Pair<Int, Int> {
        var i = 0
        while (scale[i] <= left) i++
        val a = i - 1
        i--
        while (scale[i] < right) i++
        val b = i
        return a to b
    }

    /**
     * Grid lookup for isDirectLineSafe in which any index past either end, negative ones included,
     * reads as free.
     */
    private fun isGridCollision(obstacles: Array<Array<Boolean>>, p: Point): Boolean {
        return try {
            obstacles[p.x][p.y]
        } catch (e: ArrayIndexOutOfBoundsException) {
            false
        }
    }

    private fun isPointCollision(positions: Map<String, Bound>, p: Point): Boolean {
        return positions.values.any { i -> i.inside(p.x, p.y) }
    }

    /**
     * Returns a new corner list and leaves path untouched. The list holds the first cell, each
     * cell where the step direction changes, and the last cell. Fewer than three cells give an
     * empty list, which drawCurve draws as a single curve.
     */
    private fun trimPath(obstacles: Array<Array<Boolean>>, path: Path): Path {
        val corners = Path()
        if (path.size < 3) return corners
        corners.add(path.first())
        var prevDir = path[1] - path[0]
        for (i in 2 until path.size) {
            val currDir = path[i] - path[i - 1]
            if (!currDir.isSameDirection(prevDir)) {
                corners.add(path[i - 1])
                prevDir = currDir
            }
        }
        if (corners.last() !== path.last()) corners.add(path.last())

        // Removes corners that a clear straight line can bridge, alternating a front cursor li and
        // a back cursor ri until they cross. Only interior corners go, so both ends stay. With A,
        // B, C, D all clear, A-C drops B and then A-D drops C, leaving A, D.
        var li = 0
        var ri = corners.size - 3
        var pos = true
        while (ri >= li) {
            if (pos) {
                if (isDirectLineSafe(obstacles, corners[li], corners[li + 2])) {
                    corners.removeAt(li + 1)
                    // A removal shifts the later corners left, so ri moves with them.
                    ri--
                } else li++
            } else {
                if (isDirectLineSafe(obstacles, corners[ri], corners[ri + 2])) {
                    corners.removeAt(ri + 1)
                }
                ri--
            }
            pos = !pos
        }

        return corners
    }

    /**
     * A* over grid cells, from startBound's edge points to the first polled cell on endBound's
     * border, avoiding blocked cells. aStartBound and aEndBound replace the species lookups, which
     * is how callers aim at Bound(junction) under the name "virtual". It returns trimmed corners
     * by default, every cell when trim is false, and null when no route exists.
     */
    private fun findPath11(
        ranges: Map<String, Bound>,
        obstacles: Array<Array<Boolean>>,
        x: List<Int>,
        y: List<Int>,
        startSpecies: String,
        endSpecies: String,
        aStartBound: Bound? = null,
        aEndBound: Bound? = null,
        midPoints: List<Point>? = null,
        trim: Boolean = true
    ): Path? {
        val startBound = aStartBound ?: ranges[startSpecies]!!
        val endBound = aEndBound ?: ranges[endSpecies]!!
        val openSet = PriorityQueue<PathNode>()
        val closedSet = mutableSetOf<Point>()

        val sourceMidPoint = startBound.midPoint()
        // Each edge point is seeded with a cost equal to its Manhattan distance from the box
        // centre, so starts near the middle of a side are preferred.
        startBound.forEachEdgePoint { p ->
            val g0 = kotlin.math.abs(p.x - sourceMidPoint.x) + kotlin.math.abs(p.y - sourceMidPoint.y)
            val h = heuristic(endBound, midPoints, p)
            openSet.add(PathNode(p, g0.toDouble(), h, null, Path().apply { add(p) }))
        }

        while (openSet.isNotEmpty()) {
            val current = openSet.poll()

            // The goal test comes before the closed-set check, so the first goal node polled is
            // returned.
            if (endBound.atBorder(current.point.x, current.point.y)) {
                return if (trim) trimPath(obstacles, current.path) else current.path
            }

            // A cell can sit in the queue several times; only the first entry polled is expanded,
            // and later duplicates are skipped.
            if (current.point in closedSet) continue
            closedSet.add(current.point)

            // After distinct this is always the four unit steps, with the straight-ahead step
            // first when the node has a direction.
            val directions = arrayOf(
                current.fromDirection?.takeIf { it.isSameAxis(current.fromDirection) },
                Direction(1, 0), Direction(-1, 0),
                Direction(0, 1), Direction(0, -1)
            ).filterNotNull().distinct()

            for (dir in directions) {
                val nextPoint = Point(current.point.x + dir.dx, current.point.y + dir.dy)

                // 边界与碰撞检查
                if (nextPoint.x !in 0 until x.size - 1 ||
                    nextPoint.y !in 0 until y.size - 1 ||
                    obstacles[nextPoint.x][nextPoint.y]
                ) continue

                // Each step costs 1, plus 0.5 for a right-angle turn or 0.2 for reversing on the
                // same axis. For example, moving right then down adds 1.5.
                val turnCost = when {
                    current.fromDirection == null -> 0.0
                    dir == current.fromDirection -> 0.0 // 无额外转弯代价
                    dir.isSameAxis(current.fromDirection) -> 0.2
                    else -> 0.5
                }
                val gNext = current.cost + 1.0 + turnCost

                // Each node owns a copy of its path, so search branches never share one list.
                val newPath = current.path.copy().apply { add(nextPoint) }
                openSet.add(
                    PathNode(
                        nextPoint,
                        gNext,
                        heuristic(endBound, midPoints, nextPoint),
                        dir,
                        newPath
                    )
                )
            }
        }
        return null
    }

    /**
     * Joins several sources to one target. The source with the shortest direct route becomes the
     * trunk, and every trunk cell is tried as the junction for the other sources' branches. Each
     * trunk cell runs one search per other source, so the work grows with trunk length times the
     * number of sources.
     */
    private fun findPath1N(
        ranges: Map<String, Bound>,
        obstacles: Array<Array<Boolean>>,
        x: List<Int>,
        y: List<Int>,
        sources: List<String>,
        target: String
    ): ConnectionResult? {
        // Sources that cannot reach the target are left out of this map; if none remain, the
        // function returns null.
        val sourcePaths = sources.mapNotNull { sp ->
            findPath11(ranges, obstacles, x, y, sp, target)?.let { sp to it }
        }.toMap()

        val (shortestSource, _) = sourcePaths.minByOrNull { it.value.length() } ?: return null
        val otherSource = sources.toMutableList()
        otherSource.remove(shortestSource)

        // The trunk is searched again, untrimmed and with the other sources' centres in the
        // heuristic, so every cell on it is a junction candidate.
        val middlePoints = otherSource.map { ranges[it]!!.midPoint() }
        val trunk = findPath11(
            ranges, obstacles, x, y, shortestSource, target, midPoints = middlePoints, trim = false
        ) ?: return null

        // For each other source, the branch is routed to Bound(junction), the junction cell is
        // appended, the path is trimmed, and that last corner is dropped so the curve can end at
        // the offset junction point.
        val bestCandidate = trunk.mapIndexedNotNull { i, junction ->
            val junctionPaths = otherSource.map {
                findPath11(
                    ranges, obstacles, x, y, it, "virtual",
                    aEndBound = Bound(junction),
                    trim = false
                )
            }
            if (junctionPaths.any { p -> p == null }) return null
            junctionPaths.forEach { p -> p!!.add(junction) }
            i to junctionPaths.map { trimPath(obstacles, it!!) }.onEach { it.removeLastOrNull() }
        }.minByOrNull { (i, ps) -> ps.zip(otherSource).sumOf { (p, s) -> p.length(ranges[s]!!.midPoint(), trunk[i]) } } ?: return null

        // bestCandidate was chosen by the sum of branch lengths from each source's centre to the
        // junction; the trunk's own length is not counted.
        val junction = trunk[bestCandidate.first]
        // Both halves are trimmed separately, and each loses the end that meets the junction. The
        // first half serves shortestSource, and the second becomes the outgoing path.
        val trunkHalves = trunk.cut(bestCandidate.first).let { (h, t) -> trimPath(obstacles, h) to trimPath(obstacles, t) }
        trunkHalves.first.removeLastOrNull()
        trunkHalves.second.removeFirstOrNull()
        // incomingPaths follows the order of sources, which networkCurve zips with its species
        // list.
        val incomingPaths = sources.map {
            if (it == shortestSource) trunkHalves.first else bestCandidate.second[otherSource.indexOf(it)]
        }

        val l = 100.0
        // Merge direction: the sum of the 100-length end vectors of every branch at the junction, the
        // trunk's two halves and the other sources' branches, each once.
        val direction = trunkHalves.first.endVector(l, junction) + trunkHalves.second.startVector(l, junction) + bestCandidate.second.fold(Point(0, 0)) { acc, i -> acc + i.endVector(l, junction)}
        return ConnectionResult(junction, incomingPaths, trunkHalves.second, direction)
    }

    private fun findPathNN(
        x: List<Int>,
        y: List<Int>,
        ranges: Map<String, Bound>,
        obstacles: Array<Array<Boolean>>,
        link: ReactionLink
    ): MultiConnection? {
        // The first initial and first final species give the trunk, routed near the others; every
        // trunk cell is tried as the junction, its two halves serve those two species and the others
        // join it as in findPath1N. Each path runs from its box towards the junction.
        // A link with an empty side cannot be drawn.
        val first = link.initialStates.firstOrNull() ?: return null
        val last = link.finalStates.firstOrNull() ?: return null
        // Filtering by name also drops any repeat of the first or last species.
        val others = (link.initialStates + link.finalStates).filter { it != first && it != last }
        val trunk = findPath11(
            ranges, obstacles, x, y, first, last, midPoints = others.map { ranges[it]!!.midPoint() }, trim = false
        ) ?: return null

        // Unlike findPath1N, the score sums every species' path, both trunk halves included, each
        // measured from its box centre to the junction.
        val best = trunk.mapIndexedNotNull { i, junction ->
            val (h, t) = trunk.cut(i)
            val paths = MapNode()
            link.forEachSpecies { sp ->
                when (sp) {
                    first -> h
                    // The reversed half is copied into a new Path, so the trunk list stays intact
                    // for later candidates.
                    last -> Path(t.size).apply { addAll(t.asReversed()) }
                    else -> findPath11(
                        ranges, obstacles, x, y, sp, "virtual", aEndBound = Bound(junction), trim = false
                    )?.apply { add(junction) }
                }?.let { p -> paths[sp] = trimPath(obstacles, p).apply { removeLastOrNull() } }
            }
            // A junction that some species cannot reach is left out.
            if (paths.size < (link.initialStates + link.finalStates).distinct().size) null else junction to paths
        }.minByOrNull { (junction, paths) ->
            paths.entries.sumOf { (sp, p) -> p.length(ranges[sp]!!.midPoint(), junction) }
        } ?: return null
        // inPaths holds every species' path and outPaths only the products' paths; networkCurve
        // reads only inPaths.
        return MultiConnection(best.first, best.second, best.second.filterKeys { it in link.finalStates })
    }

    private fun newPath(g: Graphic, p: Point) {
        g.newPath(p.x, p.y)
    }

    private fun line(g: Graphic, p1: Point, p2: Point) {
        g.line(p1.x, p1.y, p2.x, p2.y)
    }

    /**
     * Unpacks Points into the int coordinates that Graphic's path calls take.
     */
    private fun pathCurveTo(g: Graphic, ct1: Point, ct2: Point, end: Point) {
        g.pathCurveTo(ct1.x, ct1.y, ct2.x, ct2.y, end.x, end.y)
    }

    /**
     * Draws one path on g from startPoint through the corners to endPoint, placing each corner at
     * its offset position via getNodePos, so it uses up counter slots. A control vector, when
     * given, sets the tangent at that end with a handle ctrl long; null puts the handle on the
     * point itself.
     */
    private fun drawCurve(
        g: Graphic,
        ctrl: Double,
        nodesMemory: Array<Array<Int>>,
        x: List<Int>,
        interval: Int,
        nodeInt: Int,
        y: List<Int>,
        startPoint: Point,
        startCtrlVector: Point?,
        endPoint: Point,
        endCtrlVector: Point?,
        corners: Path
    ) {
        newPath(g, startPoint)
        // With no corners, a single cubic joins the two ends.
        if (corners.isEmpty()) {
            pathCurveTo(
                g,

                startCtrlVector?.let { c -> startPoint + c.asLength(ctrl) } ?: startPoint,

                endCtrlVector?.let { c -> endPoint + c.asLength(ctrl) } ?: endPoint,

                endPoint
            )
        } else {
            val nodes = Path(corners.size + 2).apply {
                add(startPoint)
                addAll(corners.map { p -> getNodePos(nodesMemory, x, interval, nodeInt, y, p) })
                add(endPoint)
            }
            val distances: List<Double> = (0 until nodes.size - 1).map {
                (nodes[it + 1] - nodes[it]).length()
            }

            val ctrlLeft = mutableListOf<Point>()
            val ctrlRight = mutableListOf<Point>()
            val nodes2 = mutableListOf<Point>().apply { add(startPoint) }
            if (startCtrlVector == null) {
                ctrlLeft += startPoint
                ctrlRight += startPoint
            } else {
                val sc = startPoint + startCtrlVector.asLength(ctrl)
                ctrlLeft += sc
                ctrlRight += sc
            }

            (1..nodes.size - 2).forEach { i ->
                val vec = (nodes[i] - nodes[i - 1]).asLength(100.0) + (nodes[i + 1] - nodes[i]).asLength(100.0)
                // The tangent at an inner node is the sum of the incoming and outgoing directions,
                // each scaled to 100, e.g. (100,0)+(0,100) at a right-angle turn, so the handles
                // run along the diagonal. Each handle's length is ctrl capped at a third of its
                // side's segment, so with ctrl 30 a 60 px segment gets 20 px.
                val conLeft = nodes[i] - vec.asLength(ctrl.coerceAtMost(nodes[i].distance(nodes[i - 1]) / 3))
                val conRight = nodes[i] + vec.asLength(ctrl.coerceAtMost(nodes[i].distance(nodes[i + 1]) / 3))
                ctrlLeft += conLeft
                ctrlRight += conRight
                nodes2 += nodes[i]
            }

            nodes2 += endPoint
            // End handles mirror the start: the point itself when null, otherwise endPoint plus
            // the vector at length ctrl.
            if (endCtrlVector == null) {
                ctrlLeft += endPoint
                ctrlRight += endPoint
            } else {
                val sc = endPoint + endCtrlVector.asLength(ctrl)
                ctrlLeft += sc
                ctrlRight += sc
            }

            (0 until nodes.size - 1).forEach { i ->
                pathCurveTo(g, ctrlRight[i], ctrlLeft[i + 1], nodes2[i + 1])
            }
        }
        // Segment i ran from node i to node i+1, using node i's right handle and node i+1's left
        // handle. The path is stroked once here, for both the single-curve and the corner cases.
        g.drawPath()
    }
}
