package com.misaria.mukip.components.mapper

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.algebra.expr.parseExpression
import com.misaria.mukip.components.mapper.task.MultiThreadTask
import com.misaria.mukip.components.mapper.task.PauseFlag
import com.misaria.mukip.components.mapper.task.TaskExit
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.misc.DescriptorType
import com.misaria.mukip.misc.Item
import com.misaria.mukip.misc.RelationDescriptor
import com.misaria.mukip.misc.SingleDescriptor
import com.misaria.mukip.misc.ThermoDescriptor
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.MapPoint
import com.misaria.mukip.point.PointInfo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap

/**
 * Option keys shared by mappers, looked up by name.
 */
val BISECTION: Item = Item.withS("bisection")

val THREAD: Item = Item.withS("thread")

/**
 * Base of the mappers: the map axes (descriptors), the grid points on them, and the mapping jobs
 * in [functionsMap]. Subclasses set [descriptors] and [grids] after this constructor has run, so
 * everything derived from them is computed on use.
 */
abstract class Mapper(dim: Int, val model: KineticModel, par: UninitializedClass<*>) {

    companion object : ComponentInstance<Mapper>(Mapper::class.java) {
        override val values: List<IntPattern> = listOf(
            IntPattern("max_bisect", true, 10, { it >= 0 }, "[0, +∞)")
        )
    }

    /**
     * One map axis: its name, and the values of its grid points in grid order.
     */
    class Descriptor(val name: String, val scales: DoubleArray) {
        /**
         * The name as an expression; a name that does not parse is taken as one variable.
         */
        val expr: AlgebraExpr = runCatching { parseExpression(name) }.getOrElse { ExprVar(name) }

        /**
         * Temperature, pressure or potential when the name is one of them (by name or symbol),
         * otherwise a plain variable or a relation of variables.
         */
        val descriptor: DescriptorType = ThermoDescriptor.entries.find { it.descriptor == name || it.symbol == name }
            ?: if (expr.variables == setOf(name)) SingleDescriptor(name) else RelationDescriptor(name)

        /**
         * The current scales as BigDecimal; scales may change during a run.
         */
        val realScales: List<BigDecimal>
            get() = scales.map { it.toBigDecimal() }

        /**
         * The descriptor value at grid index i.
         */
        operator fun get(i: Int) = scales[i]

        /**
         * The descriptor value at map coordinate x, which holds descriptor values already.
         */
        operator fun get(x: Double) = x
    }

    abstract val descriptors: List<Descriptor>

    /**
     * Every grid point; the position in this list is the point index used in data files.
     */
    abstract val grids: List<GridPoint>

    /**
     * Number of grid values on each axis.
     */
    val size: IntArray
        get() = IntArray(descriptors.size) { descriptors[it].scales.size }

    val scale: List<DoubleArray>
        get() = descriptors.map { it.scales }

    val maxBisect: Int = par.readValue("max_bisect")

    /**
     * Pauses, resumes or stops the running job; handed to every solver call.
     */
    val flag = PauseFlag()

    /**
     * The job running on several threads, or null when none is.
     */
    @Volatile
    var threadTask: MultiThreadTask? = null

    /**
     * Worker index to the (source, target) grid points it is solving.
     */
    val threadCurrentTask: MutableMap<Int, Pair<GridPoint?, GridPoint?>> = ConcurrentHashMap()

    /**
     * Mapping jobs by name, in the order they are offered, each called with the number of threads,
     * the selected grid points and an argument.
     */
    val functionsMap: MutableMap<String, (Int, List<GridPoint>, Any?) -> Unit> = linkedMapOf()

    fun mapPoint(gp: GridPoint) = MapPoint(gp.size) { descriptors[it].scales[gp[it]] }

    /**
     * Solves p from the initial guesses and tells whether it now holds a valid value. [thread]
     * only labels the log. A solver error, or an exit asked through [pf], counts as failure.
     */
    fun solveWithInitialGuess(
        p: PointInfo,
        thread: Int = -1,
        pf: PauseFlag? = flag,
        check: (() -> Unit)? = null
    ): Boolean {
        try {
            model.solver.solveWithInitialGuess(p, pf, check)
        } catch (e: Exception) {
            logger?.warning("[#$thread] Error while solving $p: $e")
        } catch (_: TaskExit) {
            logger?.info("[#$thread] Solving $p stopped.")
        }
        return model.solver.validPointValue(p)
    }

    /**
     * Solves target from the solution of source. On failure the step is halved, down to
     * [maxBisect] times: the midpoint is solved from source, then target from the midpoint.
     * [action] may prepare the midpoint, or stop by returning false. Returns whether target was
     * solved.
     */
    fun solvePointFrom(
        target: PointInfo,
        source: PointInfo,
        bisect: Int,
        action: ((source: PointInfo, target: PointInfo, medium: PointInfo) -> Boolean)? = null
    ): Boolean {
        val thread = Thread.currentThread().name
        logger?.info("[#$thread] Solving $target from $source. (bisect = $bisect)")
        val iv = model.solver.getVector(source) ?: throw Exception("$source has no solution to start from!")
        try {
            model.solver.solveWithInitialValue(target, iv, source, flag)
        } catch (_: Exception) {
        }
        if (model.solver.validPointValue(target)) return true
        if (bisect > maxBisect) {
            logger?.warning("[#$thread] Over max bisection.")
            return false
        }
        val mid = target.mapPoint.midPoint(source.mapPoint)
        if (mid == target.mapPoint || mid == source.mapPoint) {
            logger?.warning("[#$thread] The bisect spacing is smaller than the precision of Double.")
            return false
        }
        val medium = model.getPoint(mid)
        if (action != null && !action(source, target, medium)) return false
        return solvePointFrom(medium, source, bisect + 1, action) && solvePointFrom(target, medium, bisect + 1, action)
    }

    /**
     * One entry per grid point in [grids] order: the index and the saved point, or null for a
     * point without data.
     */
    fun outputData(): List<Pair<Int, ByteArray>?> = grids.mapIndexed { i, g ->
        val p = model.getPoint(g)
        if (p.allPointData.isEmpty()) return@mapIndexed null
        val bos = ByteArrayOutputStream()
        DataOutputStream(bos).use { p.savePoint(it) }
        i to bos.toByteArray()
    }

    /**
     * Loads what [outputData] gave: each point index with its saved point. Data saved at another
     * map point than the grid point now has is skipped.
     */
    fun inputData(data: Array<Pair<Int, ByteArray>>) {
        data.forEach { (i, b) ->
            DataInputStream(ByteArrayInputStream(b)).use { dis ->
                val mp = MapPoint.read(dis)
                val p = model.getPoint(grids[i])
                if (mp != p.mapPoint) {
                    logger?.warning("Skipped data of $mp, which is not at grid point ${p.gridPoint}.")
                    return@forEach
                }
                p.loadPoint(dis)
            }
        }
    }

    /**
     * Loads an old data file: the number of points, then each point keyed by its map point when
     * [mapPointKeyed] is true, or else by its grid point, followed by its records.
     */
    fun inputDataOld(dis: DataInputStream, mapPointKeyed: Boolean) {
        repeat(dis.readInt()) {
            val p = if (mapPointKeyed) {
                model.getPoint(MapPoint.read(dis))
            } else {
                model.getPoint(GridPoint(dis.readInt()) { dis.readInt() })
            }
            p.loadPoint(dis)
        }
    }
}
