/*
 * Builds a rectangular grid from named descriptor value lists and fills it with model solutions by
 * multi-threaded continuation, where each solved point queues attempts on its unsolved neighbours.
 * The constructor turns the descriptor settings into ordered scale arrays and enumerates every
 * grid index; map_sample and map_expand are then registered as mapping functions. Both functions
 * share one pattern: a queue of (target, source, direction) tasks, a PointState per grid point
 * recording success, in-progress count and tried directions, and a pool of threads that take tasks
 * and add new ones after each success. Solving from a neighbour goes through solvePointFromP,
 * which bisects the path between source and target when a direct attempt fails and uses Predictor
 * to extrapolate starting vectors from earlier results on that path. Subclasses supply the search
 * directions and the sample points.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.availableProcessors
import com.misaria.mukip.roundTo
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.linearRegressionBD
import com.misaria.mukip.algebra.big_decimal_math.quadraticRegressionBD
import com.misaria.mukip.components.mapper.task.MultiThreadTask
import com.misaria.mukip.components.mapper.task.PauseFlag
import com.misaria.mukip.components.mapper.task.PooledThread
import com.misaria.mukip.components.mapper.task.TaskCancelled
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.misc.input_pattern.BooleanPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.DoublePattern
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.MixedArrayPattern
import com.misaria.mukip.misc.input_pattern.TriplePattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.PointInfo

import java.math.BigDecimal
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

abstract class StandardMapper(dim: Int, model: KineticModel, par: UninitializedClass<*>) :
    Mapper(dim, model, par) {

    companion object : ComponentInstance<StandardMapper>(StandardMapper::class.java) {
        /**
         * Each descriptor name maps to a list whose items are either a single value or a [start,
         * end, step_count] linear space with step_count of at least 2; the constructor below reads
         * both forms.
         */
        override val values = Mapper.values.nAddMultiR(
            TypedMapPattern(
                "descriptors",
                false,
                null,
                MixedArrayPattern(
                    "descriptor_range", false, null, "{a linear space ([start: double, end: double, step_count: integer])" +
                            " or a value (double)}",
                    DoublePattern(
                        "descriptor_value",
                        false,
                        null,
                        unit = "s"
                    ) to "Value",
                    TriplePattern(
                        "descriptor_space",
                        false,
                        null,
                        DoublePattern("descriptor_space_start", false, null, unit = "s"),
                        DoublePattern("descriptor_space_end", false, null, unit = "s"),
                        IntPattern(
                            "descriptor_space_steps_count",
                            false,
                            null,
                            { it >= 2 },
                            "[2, +∞)"
                        ),
                        ""
                    ) to "Linear space"
                )
            ),
            BooleanPattern("allow_multiple", true, true),
            BooleanPattern("predictor_enabled", true, true),
            IntPattern("predictor_size", true, 5)
        )
    }

    /**
     * predictorEnabled gates both predicting starting vectors and recording solved vectors into
     * the Predictor; predictorSize is both the minimum history a prediction needs and the number
     * of latest results it fits.
     */
    val predictorEnabled = par.readValue<Boolean>("predictor_enabled")
    val predictorSize = par.readValue<Int>("predictor_size")


    /**
     * When false, a worker whose target already has a solve in progress may put the task back
     * instead of solving it at the same time.
     */
    val allowMultiple = par.readValue<Boolean>("allow_multiple")


    final override val descriptors: List<Mapper.Descriptor>
    final override val grids: List<GridPoint>

    /**
     * Product of all scale lengths, e.g. descriptors with 3 and 4 values give 12; map_expand uses
     * it as the starting total.
     */
    val capacity: Int

    init {
        val map = par.readValue<Map<String, List<Any>>>("descriptors")
        descriptors = map.map {
            val name = it.key
            val range = it.value
            // A set removes duplicates, and rounding to 12 places first makes values that differ
            // only by floating error (such as 0.1 + 0.2 against 0.3) count as one.
            val spaces = mutableSetOf<Double>()
            // Decides the final ordering: fixed by the first two distinct single values or by the
            // first valid linear space, whichever comes first; later items never change it.
            var startsWithHigh: Boolean? = null
            var start: Double? = null
            range.forEach {
                try {
                    if (it is Double) {
                        val d = it.roundTo(12)
                        spaces.add(d)
                        if (startsWithHigh == null) {
                            if (start == null) {
                                // The first single value is remembered until a different one
                                // arrives; repeats of it leave the direction undecided.
                                start = d
                            } else if (start != d) {
                                startsWithHigh = start!! > d
                            }
                        }
                    }
                    if (it is Triple<*, *, *>) {
                        val startT = it.first
                        val endT = it.second
                        val steps = it.third
                        // Linear spaces of the wrong shape or with fewer than 2 steps are ignored
                        // here without a warning.
                        if (startT is Double && endT is Double && steps is Int && steps >= 2) {
                            (0 until steps).forEach { step ->
                                spaces.add(endT.minus(startT).div(steps - 1).times(step).plus(startT).roundTo(12))
                            }
                            if (startsWithHigh == null) {
                                startsWithHigh = startT > endT
                            }
                        }
                    }
                } catch (_: Exception) {
                    // An item that throws is dropped with a warning while the rest of the
                    // descriptor is kept.
                    logger?.warning("Skipped item $it in descriptor $name, which is not valid.")
                }
            }
            if (spaces.size < 2) {
                // Each descriptor needs at least two distinct values, otherwise construction
                // fails.
                throw Exception("The number of distinct values of descriptor $name is less than 2!")
            }
            // Values are always sorted ascending first and reversed only for a descending start,
            // so unordered input still ends monotonic: single values 2.0, 1.0, 3.0 give 3.0, 2.0,
            // 1.0.
            val sorted = spaces.sorted().toMutableList().run {
                if (startsWithHigh == true) {
                    this.reversed()
                } else {
                    this
                }
            }
            Descriptor(name, sorted.toDoubleArray())
        }

        // An empty descriptor list folds to 1.
        capacity = descriptors.fold(1) { acc, descriptor -> acc * descriptor.scales.size }
        val g = ArrayList<GridPoint>(capacity)
        // Enumerates indices like an odometer with the last axis fastest: sizes (2, 3) give (0,0),
        // (0,1), (0,2), (1,0), (1,1), (1,2).
        var target = IntArray(dim) { 0 }
        while (true) {
            g += GridPoint(target.size) { target[it] }
            val next = IntArray(dim) { target[it] }
            target = next
            // With no axes a single empty grid point is added.
            if (dim == 0) {
                break
            }
            next[dim - 1] += 1
            // On overflow the carry moves left, resetting each overflowed index to 0, until some
            // index stays below its size.
            if (next[dim - 1] >= size[dim - 1]) {
                var i = dim - 1
                while (i > 0) {
                    next[i] = 0
                    next[i - 1] += 1
                    if (next[i - 1] < size[i - 1]) {
                        break
                    }
                    i--
                }
                // i reaches 0 only when the carry ran past the first axis, meaning every
                // combination has been added; a carry that settled at a higher axis leaves i above
                // 0 and the loop goes on.
                if (i <= 0) break
            }
        }
        grids = g
    }

    /**
     * Solves a set of sample points from scratch and then spreads outward from every success; a
     * non-Int third argument falls back to min(max(threadNumber / 2, 16), 36) samples, e.g. 8
     * threads give 16 and 100 threads give 36.
     */
    private val mapSample: (Int, List<GridPoint>, Any?) -> Unit = { threadNumber, _, s ->
        threadCurrentTask.clear()
        val sample = (s as? Int) ?: Integer.min(Integer.max(threadNumber / 2, 16), 36)
        val startTime = System.currentTimeMillis()
        val t = if (threadNumber > 0) threadNumber else availableProcessors()
        logger?.info("Auto map with ${THREAD(t)}.")
        val taskPool = ConcurrentLinkedQueue<Triple<PointInfo, PointInfo?, Int>>()
        val countAll = grids.size
        val countCompleted = AtomicInteger(0)
        val countFailed = AtomicInteger(0)
        model.pi.info.transfer("info.map_expand%${countCompleted.get()}%$countAll%${countFailed.get()}")
        model.pi.progress.transfer(countAll, countCompleted.get())
        val ptMap = buildPointStates()

        getSamples(sample).forEach {
            // Sample tasks carry no source and direction -1, which routes them to
            // solveWithInitialGuess instead of expansion.
            taskPool += Triple(model.getPoint(it), null, -1)
        }

        val threads = mutableListOf<PooledThread<Triple<PointInfo, PointInfo?, Int>>>()

        val sampleTimeLimitScale = 2.0
        var sampleStartTime = -1L
        val sampleTime = 0L
        val sampleStopFlag = PauseFlag().apply {
            flag.subFlag = this
        }
        Thread {
            Thread.sleep(sampleTime)
            sampleStopFlag.exit()
        }
        val hasPendingChange = AtomicBoolean(false)
        threads.addAll(List(t) { index ->
            PooledThread({
                val target = it.first
                val source = it.second
                val dir = it.third
                val targetGrid = target.gridPoint!!
                val targetState = ptMap[targetGrid]!!
                // The same target can be queued by several neighbours, so tasks for an already
                // solved point are dropped.
                if (targetState.succeeded.get()) return@PooledThread
                // A direction already tried, or pre-marked in buildPointStates because no
                // neighbour exists on that side, is not tried again; sample tasks skip this check.
                if (source != null && targetState.directionTried(dir)) {
                    return@PooledThread
                }
                if (!allowMultiple && targetState.progress.get() > 0) {
                    // The task is put back and the thread pauses 50 ms only when no pooled thread
                    // reports waiting; otherwise it goes on and solves alongside the other thread.
                    if (threads.all { !it.waiting }) {
                        // wait
                        taskPool.add(it)
                        Thread.sleep(50)
                        return@PooledThread
                    }
                }
                // Other workers read this count at the allowMultiple check, so every exit path
                // below decrements it again.
                targetState.progress.incrementAndGet()
                threadCurrentTask[index] = source?.gridPoint to target.gridPoint
                val result = if (source != null) {
                    val bsResult = try {
                        // Starts the whole path at scale 0 to 1 with a fresh Predictor; the
                        // callback stops bisecting once the midpoint equals an end, since halving
                        // can no longer move it.
                        solvePointFromP(
                            target,
                            source,
                            0,
                            0.0,
                            1.0,
                            Predictor(predictorSize),
                            targetState
                        ) { s, t, m ->
                            if (m.mapPoint == t.mapPoint || m.mapPoint == s.mapPoint) {
                                logger?.warning("[#$index] The bisect spacing is smaller than the precision of Double.")
                                false
                            } else true
                        }
                    } catch (_: TaskCancelled) {
                        // A cancelled attempt leaves directions and counters untouched, so the
                        // target stays open to other tasks.
                        threadCurrentTask.remove(index)
                        targetState.progress.decrementAndGet()
                        return@PooledThread
                    }
                    val bs = bsResult.first
                    val bi = bsResult.second
                    bs.apply {
                        if (this) {
                            logger?.info("[#$index] Succeeded in expanding from $source to $target after ${BISECTION(bi)}.(${countCompleted.get() + 1}/${countAll})")
                        } else {
                            logger?.info("[#$index] Failed in expanding from $source to $target after ${BISECTION(bi)}.(${countCompleted.get()}/${countAll})")
                        }
                    }
                } else {
                    try {
                        // The callback aborts the solve as soon as another thread has solved the
                        // same target.
                        solveWithInitialGuess(target, index, sampleStopFlag) {
                            if (targetState.succeeded.get()) {
                                logger?.finer("[#${Thread.currentThread().name}] Solver cancelling because the target has been solved.")
                                throw TaskCancelled()
                            }
                        }.apply {
                            if (this) {
                                logger?.info("[#$index] Succeeded in solving $target with initial guess.")
                            } else {
                                logger?.info("[#$index] Failed in solving $target with initial guess.")
                            }
                        }
                    } catch (_: TaskCancelled) {
                        threadCurrentTask.remove(index)
                        targetState.progress.decrementAndGet()
                        return@PooledThread
                    }
                }
                threadCurrentTask.remove(index)
                targetState.progress.decrementAndGet()
                // Regular success or failure judgement.
                if (result) {
                    // getAndSet makes sure a point solved by two threads at once is counted,
                    // expanded and published only once.
                    if (!targetState.succeeded.getAndSet(true)) {
                        countCompleted.incrementAndGet()
                        hasPendingChange.set(true)
                        // Each unsolved neighbour is queued with this point as source and the
                        // direction index i under which it lies, the same index buildPointStates
                        // checks through g - direction.
                        adjacentPoints(targetGrid) { og, i ->
                            val ps = ptMap[og]!!
                            if (!ps.succeeded.get()) {
                                taskPool += Triple(model.getPoint(og), target, i)
                            }
                        }
                        model.pi.transferResult(target)
                    }
                } else {
                    // Sample tasks have no direction to record.
                    if (dir != -1) {
                        targetState.setDirectionTried(dir)
                    }
                    if (targetState.failed()) {
                        // A point given up counts as completed as well as failed, so the progress
                        // count can still reach countAll.
                        countFailed.incrementAndGet()
                        countCompleted.incrementAndGet()
                        hasPendingChange.set(true)
                        adjacentPoints(targetGrid) { og, i ->
                            val ps = ptMap[og]!!
                            if (!ps.succeeded.get()) {
                                // The neighbour's direction from this point is marked tried, since
                                // this point will not become a source for it.
                                ps.setDirectionTried(i)
                            }
                        }
                    }
                }
            }, threads, taskPool)
        })
        val mapTask =
            MultiThreadTask(
                threads.map { it.thread }, finalAction = {
                    logger?.info("Map expand finished.")
                    model.pi.info.transfer(
                        "info.map_expand_done%${countCompleted.get()}%${countFailed.get()}%${
                            (System.currentTimeMillis() - startTime) / 1000.0
                        }"
                    )
                },
                monitorAction = {
                    model.pi.info.transfer("info.map_expand%${countCompleted.get()}%$countAll%${countFailed.get()}")
                    model.pi.progress.transfer(countAll, countCompleted.get())
                }, hasPendingChange = hasPendingChange
            )
        threadTask = mapTask
        sampleStartTime = System.currentTimeMillis()
        mapTask.start()
        threadTask = null
        threadCurrentTask.clear()
    }

    /**
     * Spreads outward from points that already hold valid values; a non-empty selection limits the
     * seeds to the selected points, otherwise every grid point with a valid value is a seed.
     */
    private val mapExpand: (Int, List<GridPoint>, Any?) -> Unit = { threadNumber, selection, _ ->
        threadCurrentTask.clear()
        val startTime = System.currentTimeMillis()
        val t = if (threadNumber > 0) threadNumber else availableProcessors()
        logger?.info("Map expand with ${THREAD(t)}.")
        val taskPool = ConcurrentLinkedQueue<Triple<PointInfo, PointInfo, Int>>()
        var countAll = capacity
        val countCompleted = AtomicInteger(0)
        val countFailed = AtomicInteger(0)
        val ptMap = buildPointStates()
        val whenGridFilled: (GridPoint) -> Unit = { target ->
            if (validGridValue(target)) {
                // Queues every unsolved neighbour of a seed with the seed as source and the
                // direction index as the third element.
                adjacentPoints(target) { og, i ->
                    val ps = ptMap[og]!!
                    if (!ps.succeeded.get()) {
                        taskPool += Triple(model.getPoint(og), model.getPoint(target), i)
                    }
                }
            }
        }
        if (selection.isNotEmpty()) {
            // All seeds are marked solved before any is expanded, so seeds next to each other do
            // not queue tasks for one another.
            selection.forEach { target ->
                if (validGridValue(target)) {
                    ptMap[target]!!.apply {
                        succeeded.set(true)
                        // countAll shrinks by each seed, e.g. capacity 12 with 3 valid selected
                        // points leaves 9 to report.
                        countAll--
                    }
                }
            }
            selection.forEach {
                whenGridFilled(it)
            }
        } else {
            ptMap.forEach { (gp, ps) ->
                if (validGridValue(gp)) {
                    ps.succeeded.set(true)
                    countAll--
                }
            }
            ptMap.forEach { (g, _) ->
                whenGridFilled(g)
            }
        }

        val hasPendingChange = AtomicBoolean(false)
        val threads = mutableListOf<PooledThread<Triple<PointInfo, PointInfo, Int>>>()
        threads.addAll(List(t) { index ->
            PooledThread({
                val target = it.first
                val source = it.second
                val dir = it.third
                val targetGrid = target.gridPoint!!
                val targetState = ptMap.get(targetGrid)!!
                if (targetState.succeeded.get()) return@PooledThread
                // Every task here has a source, so the direction check always applies.
                if (targetState.directionTried(dir)) return@PooledThread
                // wait if target grid has a point under progress.
                if (!allowMultiple && targetState.progress.get() > 0) {
                    // Same put-back rule as in map_sample: only taken when no pooled thread
                    // reports waiting.
                    if (threads.all { !it.waiting }) {
                        taskPool.add(it)
                        Thread.sleep(50)
                        return@PooledThread
                    }
                }
                targetState.progress.incrementAndGet()
                threadCurrentTask[index] = source.gridPoint to target.gridPoint
                val bsResult = try {
                    solvePointFromP(
                        target,
                        source,
                        0,
                        0.0,
                        1.0,
                        Predictor(predictorSize),
                        targetState
                    ) { s, t, m ->
                        if (m.mapPoint == t.mapPoint || m.mapPoint == s.mapPoint) {
                            logger?.warning("The bisect spacing is smaller than the precision of Double.")
                            false
                        } else true
                    }
                } catch (_: TaskCancelled) {
                    threadCurrentTask.remove(index)
                    targetState.progress.decrementAndGet()
                    return@PooledThread
                }
                val bs = bsResult.first
                val bi = bsResult.second
                threadCurrentTask.remove(index)
                bs.apply {
                    if (this) {
                        logger?.info("[#$index] Succeeded in expanding from $source to $target after ${BISECTION(bi)}.")
                    } else {
                        logger?.info("[#$index] Failed in expanding from $source to $target after ${BISECTION(bi)}.")
                    }
                }
                targetState.progress.decrementAndGet()
                // Regular success or failure judgement.
                if (bs) {
                    // Only the first success for a point counts it, queues its neighbours and
                    // publishes the result.
                    if (!targetState.succeeded.getAndSet(true)) {
                        countCompleted.incrementAndGet()
                        hasPendingChange.set(true)
                        adjacentPoints(targetGrid) { og, i ->
                            val ps = ptMap[og]!!
                            if (!ps.succeeded.get()) {
                                taskPool += Triple(model.getPoint(og), target, i)
                            }
                        }
                        model.pi.transferResult(target)
                    }
                } else {
                    // Unlike map_sample, the direction is always recorded, since every task here
                    // came from a neighbour.
                    targetState.setDirectionTried(dir)
                    if (targetState.failed()) {
                        countFailed.incrementAndGet()
                        countCompleted.incrementAndGet()
                        hasPendingChange.set(true)
                    }
                    // Once the point has failed from every direction, the neighbours have its
                    // direction marked tried whenever they are still unsolved.
                    adjacentPoints(targetGrid) { og, i ->
                        val ps = ptMap[og]!!
                        // Neighbours are marked only when this point is given up, so a single
                        // failed direction still lets it serve as a source later.
                        if (targetState.failed() && !ps.succeeded.get()) {
                            ps.setDirectionTried(i)
                        }
                    }
                }

            }, threads, taskPool)
        })
        val mapTask =
            MultiThreadTask(
                threads.map { it.thread }, finalAction = {
                    logger?.info("Map expand finished.")
                    model.pi.info.transfer(
                        "info.map_expand_done%${countCompleted.get()}%${countFailed.get()}%${
                            (System.currentTimeMillis() - startTime) / 1000.0
                        }"
                    )
                },
                monitorAction = {
                    model.pi.info.transfer("info.map_expand%${countCompleted.get()}%$countAll%${countFailed.get()}")
                    model.pi.progress.transfer(countAll, countCompleted.get())
                }, hasPendingChange = hasPendingChange,
            )
        threadTask = mapTask
        mapTask.start()
        threadTask = null
        threadCurrentTask.clear()
    }

    /**
     * mapSample and mapExpand are property initialisers above this block; Kotlin runs initialisers
     * in textual order, so this block must stay below them or it would register null values.
     */
    init {
        // Register the mapping functions first, keeping the inherited ones after them.
        val oldValues = functionsMap.toMap()
        functionsMap.clear()
        functionsMap["map_sample"] = mapSample
        functionsMap["map_expand"] = mapExpand
        oldValues.forEach { (k, v) ->
            functionsMap[k] = v
        }
    }

    /**
     * One PointState per grid point in grid order, with one slot per search direction.
     */
    private fun buildPointStates() = linkedMapOf<GridPoint, PointState>().apply {
        grids.forEach { g ->
            val ps = PointState(searchDirections.size)
            searchDirections.forEachIndexed { i, it ->
                val og = g - it
                // Direction i of g counts as tried from the start when g minus that direction lies
                // outside the grid; e.g. with direction (0, 1), point (0, 0) has no source at (0,
                // -1).
                if (!validGrid(og)) {
                    ps.setDirectionTried(i)
                }
            }
            this[g] = ps
        }
    }

    /**
     * A point is inside when each index lies in 0 until size for its axis; the check runs over the
     * descriptor indices.
     */
    private fun validGrid(g: GridPoint) = descriptors.indices.all {
        g[it] in 0..<size[it]
    }

    /**
     * Defers to the solver's own validity check on the point built for the grid index.
     */
    private fun validGridValue(g: GridPoint) = model.solver.validPointValue(model.getPoint(g))

    /**
     * Calls action for each in-range neighbour g + direction with the direction's index;
     * subclasses may override which neighbours count.
     */
    protected open fun adjacentPoints(g: GridPoint, action: (GridPoint, Int) -> Unit) {
        searchDirections.forEachIndexed { i, it ->
            val og = g + it
            if (validGrid(og)) {
                action(og, i)
            }
        }
    }

    /**
     * Offsets that define neighbours; their indices are the direction slots of every PointState.
     */
    protected abstract val searchDirections: List<GridPoint>

    /**
     * Grid points seeded by map_sample; the argument is the requested count.
     */
    protected abstract fun getSamples(sample: Int): List<GridPoint>

    /**
     * Returns whether target was solved and the deepest bisection level reached; scaleSource and
     * scaleTarget are the positions of source and target along the full path, from 0 to 1 on the
     * first call.
     */
    fun solvePointFromP(
        target: PointInfo,
        source: PointInfo,
        bisect: Int,
        scaleSource: Double,
        scaleTarget: Double,
        collector: Predictor,
        finalTarget: PointState,
        action: ((source: PointInfo, target: PointInfo, medium: PointInfo) -> Boolean)? = null
    ): Pair<Boolean, Int> {
        val thread = Thread.currentThread().name
        val cv = model.solver.getVector(target)
        logger?.info("[#$thread] Solving $target from $source. (bisect = $bisect, progress = ${"%.2f".format(scaleSource * 100)}%)")
        // A vector the target already holds is tried first, before any depth check or prediction.
        if (cv != null) {
            logger?.finest("[#$thread] Solving with origin value.")
            if (solveWithInitialValue(
                    target,
                    source,
                    collector,
                    scaleTarget,
                    finalTarget,
                    thread,
                    cv
                )
            ) return true to bisect
        }
        // maxBisect caps recursion, so a path that never converges ends as a failure.
        if (bisect > maxBisect) {
            logger?.warning("[#$thread] Over max bisection.")
            return (false to bisect)
        }
        val predicted = if (predictorEnabled) collector.linearPredict(scaleTarget) else null
        if (predicted != null) {
            logger?.finest("[#$thread] Using predicted value.")
        } else {
            logger?.finest("[#$thread] Using source value.")
        }
        // The starting vector is the extrapolated one when a prediction is available, else the
        // source's vector; with neither the attempt is cancelled.
        val iv = (if (predictorEnabled) collector.linearPredict(scaleTarget) else null)
            ?: model.solver.getVector(source)
            ?: throw TaskCancelled()
        if (solveWithInitialValue(target, source, collector, scaleTarget, finalTarget, thread, iv)) {
            return true to bisect
        }
        // On failure the path is halved: the midpoint in map space becomes an intermediate target.
        val medium = model.getPoint((target.mapPoint.midPoint(source.mapPoint)))
        // The callback can veto the split; both mapping functions refuse once the midpoint equals
        // an end.
        if (action != null && !action(source, target, medium)) {
            return (false to bisect)
        }
        // The first half runs from scaleSource to the midpoint scale, e.g. 0 to 0.5 on the first
        // split, so Predictor results line up along the path.
        val (nr, nb) = solvePointFromP(
            medium,
            source,
            bisect + 1,
            scaleSource,
            (scaleSource + scaleTarget) / 2,
            collector,
            finalTarget,
            action
        )
        // The second half is only tried once the midpoint holds a valid value, because it becomes
        // the source.
        if (nr && model.solver.validPointValue(medium)) {
            val (nr, nb2) = solvePointFromP(
                target,
                medium,
                bisect + 1,
                (scaleSource + scaleTarget) / 2,
                scaleTarget,
                collector,
                finalTarget,
                action
            )
            if (nr && model.solver.validPointValue(target)) {
                // The reported depth is the larger of the two halves, e.g. two halves that each
                // succeed directly after one split give (true, 1).
                return (true to maxOf(nb, nb2))
            } else {
                return (false to maxOf(nb, nb2))
            }
        } else {
            return (false to nb)
        }
    }

    /**
     * Records solved vectors against their path scale and extrapolates the vector at a new scale,
     * one component at a time.
     */
    class Predictor(val minSize: Int) {
        private val results = mutableListOf<Pair<Double, BDVector>>()

        /**
         * Null results are ignored, so history only holds solved vectors.
         */
        fun addResult(result: BDVector?, k: Double) {
            if (result == null) return
            results += k to result
        }

        fun linearPredict(k: Double): BDVector? {
            // Too little history gives no prediction, which makes the caller fall back to the
            // source vector.
            if (results.size < minSize) return null
            val bk = BigDecimal(k)
            // The dimension comes from the newest result.
            val dim = results.last().second.size()
            val predicted = BDVector(0)
            val rSize = results.size
            for (i in 0..<dim) {
                val xs = BDVector(minSize)
                val ys = BDVector(minSize)
                // Uses the newest minSize results, newest first; the order does not affect a
                // least-squares fit.
                for (j in 0..<minSize) {
                    xs[j] = results[rSize - j - 1].first.toBigDecimal()
                    ys[j] = results[rSize - j - 1].second[i]
                }
                val (linear, r2) = linearRegressionBD(xs, ys) ?: return null
                // A linear fit with r² of at least 0.9 is used directly; otherwise a quadratic fit
                // must reach 0.9, and any component failing both voids the whole prediction.
                val result = if (r2 < 0.9) {
                    val (quadratic, qr2) = quadraticRegressionBD(xs, ys) ?: return null
                    if (qr2 < 0.9) {
                        return null
                    }
                    // Evaluates a·k² + b·k + c at the requested scale.
                    val (a, b, c) = quadratic
                    (a * bk * bk) + (b * bk) + c
                } else {
                    // Evaluates first·k + second at the requested scale.
                    linear.first * bk + linear.second
                }
                predicted.add(result)
            }
            return predicted
        }

    }

    /**
     * Runs one solve from a given starting vector and reports success only from the target's
     * resulting validity.
     */
    private fun solveWithInitialValue(
        target: PointInfo,
        source: PointInfo,
        collector: Predictor,
        scaleTarget: Double,
        finalTarget: PointState,
        thread: String,
        iv: BDVector
    ): Boolean {
        try {
            // The callback throws as soon as the final target of this path has been solved by
            // another thread.
            model.solver.solveWithInitialValue(target, iv, source, flag) {
                if (finalTarget.succeeded.get()) {
                    logger?.finer("[#$thread] Solver cancelling because the target has been solved.")
                    throw TaskCancelled()
                }
            }
        } catch (_: Exception) {
        }
        // Any exception from the solver is discarded, so the check here decides the result even
        // after a throw.
        if (model.solver.validPointValue(target)) {
            if (predictorEnabled) {
                // Solved vectors are recorded at the target's path scale, feeding later
                // predictions on the same path.
                collector.addResult(model.solver.getVector(target), scaleTarget)
            }
            return true
        }
        return false
    }

}
