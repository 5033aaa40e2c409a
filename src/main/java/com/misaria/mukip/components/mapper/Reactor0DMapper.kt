/*
 * Simulates a zero-dimensional flow reactor over time. The constructor reads the volume, area,
 * flow rate and a time specification. It builds a single time descriptor with one grid point per
 * distinct time, registers a ReactorModifier on the model and exposes a "map_reactor" function.
 * That function seeds gas pressures from each gas's concentration expression and then solves the
 * grid points in order. The modifier copies the current pressures into the solver variables before
 * each solve and collects the turnover frequencies afterwards, which advance the pressures to the
 * next time, so the points cannot be solved out of order.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.mapBDV
import com.misaria.mukip.mapZipped
import com.misaria.mukip.roundTo
import com.misaria.mukip.algebra.nAddAllR
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.components.modifier.Modifier
import com.misaria.mukip.components.modifier.iterator_modifier.IteratorModifier
import com.misaria.mukip.misc.input_pattern.BigDecimalPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.DoublePattern
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.MixedArrayPattern
import com.misaria.mukip.misc.input_pattern.TriplePattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.species.GAS
import com.misaria.mukip.species.Gas

import java.math.BigDecimal

class Reactor0DMapper(model: KineticModel, par: UninitializedClass<*>) :
    Mapper(1, model, par) {
    /**
     * Volume, area and flow rate are validated as strictly positive by the input patterns below,
     * in m^3, m^2 and m^3/s; the pressure step divides by volume.
     */
    val volume: BigDecimal
    val area: BigDecimal
    val flowRate: BigDecimal
    val time: Descriptor
    override val descriptors: List<Descriptor>
    override val grids: List<GridPoint>
    /**
     * The same instance is added to model.modifiers and read by the mapping closure, so solver
     * hooks and the time stepping share its state.
     */
    private val reactorModifier: ReactorModifier
    private val mapReactorCSTR: (Int, List<GridPoint>, Any?) -> Unit

    companion object : ComponentInstance<Reactor0DMapper>(
        Reactor0DMapper::class.java
    ) {

        //input pattern
        override val values: List<InputPattern<*>>
            =
            Mapper.values.nAddAllR(
                listOf(
                    MixedArrayPattern(
                        "time",
                        false,
                        null,
                        "{a linear space ([start: double, end: double, step_count: integer]) or a value (double)}",
                        DoublePattern("time value", false, null, unit = "s") to "Value",
                        TriplePattern(
                            "time_space",
                            false,
                            null,
                            DoublePattern("time_space_start", false, null, unit = "s"),
                            DoublePattern("time_space_end", false, null, unit = "s"),
                            IntPattern("time_space_steps_count", false, null, { it >= 2 }, "[2, +\u221e)"),
                            ""
                        ) to "Linear space",
                    ),
                    BigDecimalPattern(
                        "volume",
                        false,
                        null,
                        { it > BigDecimal.ZERO },
                        "(0, +\u221e)",
                        "m^3"
                    ),
                    BigDecimalPattern(
                        "area",
                        false,
                        null,
                        { it > BigDecimal.ZERO },
                        "(0, +\u221e)",
                        "m^2"
                    ),
                    BigDecimalPattern(
                        "flow_rate",
                        false,
                        null,
                        { it > BigDecimal.ZERO },
                        "(0, +\u221e)",
                        "m^3 / s"
                    )
                )
            )
    }

    init {
        volume = par.readValue<BigDecimal>("volume")
        area = par.readValue<BigDecimal>("area")
        flowRate = par.readValue<BigDecimal>("flow_rate")
        // Times are rounded to 12 digits before being added to the set, so entries that differ
        // only by floating noise collapse into one point, and duplicates count once.
        val distinctGroup = mutableSetOf<Double>()
        // Direction is taken from the first two distinct single values or from the first valid
        // triple, whichever comes first; for 5.0, 5.0, 3.0 the repeated 5.0 is skipped and 5.0 >
        // 3.0 makes it true.
        var startsWithHigh: Boolean? = null
        var last: Double? = null
        // Each entry is handled as a Double or as a Triple; entries of other kinds add nothing,
        // and an exception while handling an entry only logs a warning and skips it.
        for (it in par.readValue<Any>("time") as Iterable<Any?>) {
            try {
                if (it is Double) {
                    val value = it.roundTo(12)
                    distinctGroup.add(value)
                    if (startsWithHigh == null) {
                        if (last == null) {
                            last = value
                        } else {
                            if (last != value) {
                                // startsWithHigh is true for a descending sequence, which the time
                                // descriptor then keeps reversed.
                                startsWithHigh = last > value
                            }
                        }
                    }
                }
                if (it is Triple<*, *, *>) {
                    val (start, end, step) = it
                    if (start is Double && end is Double && step is Int && step >= 2) {
                        // Spreads step points evenly including both ends: start 0, end 10, step 5
                        // gives perStep 2.5 and times 0, 2.5, 5, 7.5, 10.
                        val perStep: Double = (end - start) / (step - 1)
                        repeat(step) { i ->
                            val value = (start + perStep * i).roundTo(12)
                            distinctGroup.add(value)
                        }
                        if (startsWithHigh == null) {
                            // A triple only sets the direction if nothing set it before; a triple
                            // with start equal to end yields false, meaning ascending.
                            startsWithHigh = start > end
                        }
                    }
                }
            } catch (e: Exception) {
                logger?.warning("Skipped item $it in descriptor $name, which is not valid.")
            }
        }
        // At least two distinct times are needed, since the pressure update works on intervals
        // between neighbouring points.
        if (distinctGroup.size < 2)
            throw Exception("The number of distinct values of descriptor $name is less than 2!")
        // All collected times are merged and sorted, then reversed when the sequence was
        // descending, so entry order only matters through the detected direction.
        time =
            Descriptor(
                "time",
                distinctGroup.sorted().let { list ->
                    if (startsWithHigh == true) list.reversed() else list
                }.toDoubleArray()
            )
        descriptors = listOf(time)
        // One grid point per time index, so grid i corresponds to time.scales[i].
        grids = time.scales.indices.map { i -> GridPoint(i) }
        this.functionsMap.clear()
        reactorModifier = ReactorModifier()
        // Registering the modifier makes the solver call onSolverStart and onSolverFinish around
        // each point solve.
        model.modifiers.add(reactorModifier)
        // The closure ignores its three arguments and reads everything from the model and from
        // this mapper.
        mapReactorCSTR = { _, _, _ ->
            logger?.info("Map reactor.")
            val pressure: BigDecimal = BigDecimal(model.fixedPars.p!!.toString())
            val temperature: BigDecimal = BigDecimal(model.fixedPars.t!!.toString())
            val siteDensity: BigDecimal =
                BigDecimal(model.fixedPars["siteDensity"]!!.toString())
            var lastPoint: PointInfo? = null
            val gasPressure: MutableMap<Gas, BigDecimal> = mutableMapOf()
            model[GAS].forEach { gas ->
                gasPressure[gas] =
                    gas.concentration!!.arithmetic(mapOf("p" to pressure, "T" to temperature)).nToBigDecimal()
            }
            val inputPressure = gasPressure.mapValues { it.value }
            reactorModifier.gasPressure = gasPressure
            val piCount: Int = time.scales.size
            model.pi.info.transfer("info.map_in_turn%0%$piCount%0")
            model.pi.progress.transfer(piCount, 0)
            for ((i, p) in model.gridPoints().withIndex()) {
                // gasPressure is the same map object held by reactorModifier, while inputPressure
                // is a separate copy of the starting values, so updates made after each point
                // reach the next solve while the inflow composition stays fixed.
                p.pressure = model[GAS].mapBDV { gasPressure[it]!! }
                try {
                    // The first point starts from an initial guess; later points continue from the
                    // last point whose pressures were advanced, with the intermediate point set to
                    // the mean of both pressure vectors.
                    if (lastPoint == null)
                        solveWithInitialGuess(p)
                    else
                        solvePointFrom(p, lastPoint, 0) { source, target, mid ->
                            // start from the mean pressure of both neighbouring points
                            mid.pressure = source.pressure!!.mapZipped(target.pressure!!) { a, b ->
                                (a + b) / BigDecimal(2)
                            }.mapBDV { it }
                            true
                        }
                } catch (e: Exception) {
                    // A solver exception stops the loop, leaving the remaining times unsolved.
                    e.printStackTrace()
                    break
                }
                // Results and progress are published after each solved point, counting i + 1
                // points done out of piCount.
                model.pi.transferResult(p)
                model.pi.info.transfer("info.map_in_turn%${i + 1}%$piCount%0")
                model.pi.progress.transfer(piCount, i + 1)
                // currentTOF is reset to null at solver start, so null here means onSolverFinish
                // did not run for this point.
                val tof = reactorModifier.currentTOF
                if (tof != null) {
                    // The last time has no following interval, so pressures are not advanced after
                    // it and lastPoint keeps its previous value.
                    if (i < time.realScales.size - 1) {
                        val dt = time.realScales[i + 1] - time.realScales[i]
                        // ideal gas constant times temperature, scaled to bar
                        val factor =
                            (BigDecimal(8.314459727525675) * temperature / volume * dt * area * siteDensity / BigDecimal(
                                100000.0
                            ))
                        // Each gas moves by reaction plus flow: p0 + tof * factor + flowRate * dt
                        // * (p_in - p0) / volume; with flowRate 1e-6, dt 10 and volume 1e-3 the
                        // flow term is 0.01 * (p_in - p0).
                        model[GAS].forEach { gas ->
                            val reaction =
                                tof[model[GAS].indexOf(gas)] * factor
                            val p0 = gasPressure[gas]!!
                            val flow = flowRate * dt * (inputPressure[gas]!! - p0) / volume
                            val newPressure = p0 +
                                    reaction +
                                    flow
                            // This check is outside the try around solving, so the exception
                            // leaves the mapping function instead of reaching the break.
                            if (newPressure < BigDecimal.ZERO) {
                                throw Exception(
                                    "Delta pressure (%.3e + %.3e) is greater than original pressure %.3e, please reduce the time interval!"
                                        .format(reaction, flow, p0)
                                )
                            }
                            // Each gas's update reads only its own old pressure, so the order in
                            // which gases are updated does not change the result.
                            gasPressure[gas] = newPressure
                        }
                        // The next point continues from this one only after its pressures were
                        // advanced.
                        lastPoint = p
                    }
                } else {
                    logger?.warning("Solver failed!")
                    break
                }
            }
            logger?.info("Solver finished.")
        }
        // Exposes the mapping under the name "map_reactor"; the map was cleared above, so this is
        // its only entry.
        functionsMap["map_reactor"] = mapReactorCSTR
    }

    inner class ReactorModifier : Modifier(model) {
        /**
         * Adds a "pressure" plot type alongside those provided by the base modifier.
         */
        override fun addPlotTypes(): List<String> = listOf("pressure")

        var gasPressure: Map<Gas, BigDecimal> = mapOf()
        var currentTOF: BDVector? = null

        override fun onSolverStart(
            p: PointInfo,
            initialValue: BDVector,
            vars: MutableMap<String, BigDecimal>,
            source: PointInfo?
        ): IteratorModifier? {
            // Publishes each gas pressure under the gas id, so solver expressions can refer to the
            // current pressures.
            gasPressure.forEach { t, u ->
                vars[t.id] = u
            }
            // Clears the previous result so that a solve that never finishes is detected as a
            // failure by the mapping loop.
            currentTOF = null
            return null
        }

        override fun onSolverFinish(
            p: PointInfo,
            vars: MutableMap<String, BigDecimal>,
            coverages: BDVector
        ) {
            // Reads tof[gas] for every gas in GAS order, the order the pressure update indexes it by.
            currentTOF = model[GAS].mapBDV {
                // Every gas must have a "tof[gas]" expression in the dictionary; a missing one
                // makes the !! throw inside the solver hook.
                model.solver.expressionDictionary["tof[${it}]"]!!.arithmetic(vars, model.solver.expressionDictionary).nToBigDecimal()
            }
        }
    }
}
