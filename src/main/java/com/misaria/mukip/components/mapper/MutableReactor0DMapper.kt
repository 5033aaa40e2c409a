/*
 * Simulates a zero-dimensional stirred reactor over time, with each grid point being one time
 * step, and after each solve it advances gas pressures by reaction turnover plus exchange with the
 * feed. The mapper registers an inner modifier on the model. Before each solve, the modifier
 * writes the current gas pressures into the solver variables. After each solve, it evaluates a
 * turnover vector, which the mapping loop reads to size the next step and update pressures. Points
 * must be solved in order because each one starts from the previous one. The loop stops on a
 * solver failure, on reaching time_limit, or when grid points run out.
 */
package com.misaria.mukip.components.mapper

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.algebra.nAddAllR
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.components.modifier.Modifier
import com.misaria.mukip.components.modifier.iterator_modifier.IteratorModifier
import com.misaria.mukip.mapBDV
import com.misaria.mukip.mapZipped
import com.misaria.mukip.misc.input_pattern.BigDecimalPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.DoublePattern
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.species.GAS
import com.misaria.mukip.species.Gas
import java.math.BigDecimal

class MutableReactor0DMapper(model: KineticModel, par: UninitializedClass<*>) :
    Mapper(dim = 1, model, par) {

    /**
     * The companion requires all three to be positive; volume is a divisor in both the pressure
     * conversion and the flow term.
     */
    val volume = par.readValue("volume") as BigDecimal
    val area = par.readValue("area") as BigDecimal
    val flowRate = par.readValue("flow_rate") as BigDecimal

    /**
     * Converted through Double to BigDecimal so it can scale BigDecimal step bounds directly.
     */
    val maxStepVary = BigDecimal((par.readValue("max_step_vary") as Number).toDouble())
    val maxStepTime = (par.readValue("max_step_time") as Number).toDouble()
    val timeLimit = (par.readValue("time_limit") as Number).toDouble()
    val gridLimit = (par.readValue("grid_limit") as Number).toInt()

    /**
     * All gridLimit slots start at zero and are filled as points are solved, so slots after the
     * last solved point stay 0.0.
     */
    val time = Descriptor("time", DoubleArray(gridLimit) { 0.0 })

    override val descriptors = listOf(time)

    /**
     * One grid point per time slot, with the point index equal to the slot index.
     */
    override val grids: List<GridPoint> = time.scales.indices.map {
        GridPoint(intArrayOf(it))
    }

    private val reactorModifier: ReactorModifier

    private val mapReactorCSTR: (Int, List<GridPoint>, Any?) -> Unit

    inner class ReactorModifier() : Modifier(this@MutableReactor0DMapper.model) {

        /**
         * The mapping loop assigns its own mutable map here, so pressure updates made in the loop
         * are what onSolverStart pushes into the next solve.
         */
        var gasPressure = mapOf<Gas, BigDecimal>()

        /**
         * Reset at every solver start, so a value left from the previous point cannot be read as
         * success for the current one.
         */
        var currentTOF: BDVector? = null

        override fun onSolverStart(
            p: PointInfo,
            initialValue: BDVector,
            vars: MutableMap<String, BigDecimal>,
            source: PointInfo?
        ): IteratorModifier? {

            gasPressure.forEach { (gas, pressure) ->
                vars[gas.id] = pressure
            }

            currentTOF = null

            return null
        }

        override fun onSolverFinish(
            p: PointInfo,
            vars: MutableMap<String, BigDecimal>,
            coverages: BDVector
        ) {
            // Builds a vector ordered like model[GAS] from the tof expression of each gas; a
            // missing expression throws on the non-null assertion.
            currentTOF = model[GAS].mapBDV {
                model.solver.expressionDictionary["tof[$it]"]!!.arithmetic(vars, model.solver.expressionDictionary).nToBigDecimal()
            }

        }

        override fun addPlotTypes(): List<String> {
            return listOf("pressure")
        }
    }

    init {

        // Drops inherited mapping functions so only map_reactor is offered.
        functionsMap.clear()

        reactorModifier = ReactorModifier()

        model.modifiers.add(reactorModifier)

        // Arguments are ignored; p, T and siteDensity must be present in the fixed parameters or
        // the non-null assertions throw.
        mapReactorCSTR = { _, _, _ ->

            logger?.info("Map reactor.")

            val pressure: BigDecimal = model.fixedPars.p!!.toString().toBigDecimal()
            val temperature: BigDecimal = model.fixedPars.t!!.toString().toBigDecimal()
            val siteDensity = model.fixedPars["siteDensity"]!!.toString().toBigDecimal()

            var lastPoint: PointInfo? = null

            val gasPressure = model[GAS]
                .associateWith {
                    // Each gas's starting pressure comes from its concentration expression
                    // evaluated with p and T; the copy taken below stays fixed as the feed
                    // composition.
                    it.concentration!!
                        .arithmetic(
                            mapOf("p" to pressure, "T" to temperature)
                        ).nToBigDecimal()
                }
                .toMutableMap()

            val inputPressure = gasPressure.toMap()

            reactorModifier.gasPressure = gasPressure

            var currentTime = 0.0

            var step = 0.0

            val total = time.scales.size.also {
                // Progress is reported against the total number of time slots, not the number of
                // points actually solved.
                model.pi.info.transfer("info.map_in_turn%0%$it%0")
                model.pi.progress.transfer(it, 0)
            }

            for ((i, p) in model.gridPoints().withIndex()) {

                // The last slot is overwritten each time as well, so it always holds the latest
                // time reached.
                time.scales[i] = currentTime
                time.scales[time.scales.size - 1] = currentTime

                p.pressure = model[GAS].mapBDV {
                    gasPressure[it]!!
                }

                try {
                    if (lastPoint == null) {
                        // Only the first point starts from an initial guess; later ones continue
                        // from the previous solved point, and intermediate points get the averaged
                        // pressure, e.g. 1.0 and 0.8 give 0.9.
                        solveWithInitialGuess(p, 0)
                    } else {
                        solvePointFrom(p, lastPoint, 0) { source, target, mid ->
                            mid.pressure = source.pressure!!.mapZipped(target.pressure!!) { b1, b2 ->
                                (b1 + b2) / BigDecimal(2)
                            }.mapBDV { it }
                            true
                        }
                    }

                } catch (x: Exception) {
                    // Any exception ends the whole run; points already transferred are kept.
                    x.printStackTrace()
                    break
                }

                model.pi.transferResult(p)

                model.pi.info.transfer("info.map_in_turn%${i + 1}%$total%0")
                model.pi.progress.transfer(total, i + 1)

                val tof = reactorModifier.currentTOF

                // A null vector means onSolverFinish never ran for this point.
                if (tof == null) {
                    logger?.warning("Solver failed!")
                    break
                } else {

                    logger?.info("Solver succeeded point $i at time = $currentTime (step = $step).")

                    // The check comes after the result is transferred, so the point at timeLimit
                    // is still reported.
                    if (currentTime >= timeLimit) {
                        break
                    }

                    if (i < time.realScales.size - 1) {

                        // Trims the last step so time lands exactly on the limit: at 999.5 with
                        // maxStepTime 1 and limit 1000, dt is 0.5.
                        var dt = if (currentTime + maxStepTime > timeLimit) {
                            timeLimit - currentTime
                        } else {
                            maxStepTime
                        }.toBigDecimal()

                        // Converts turnover frequencies into pressure change per unit time
                        val c = BigDecimal(8.314459727525675) * temperature / volume * area * siteDensity / BigDecimal(1e5)

                        // Limit the step so no gas pressure changes by more than maxStepVary of itself
                        model[GAS].forEachIndexed { j, it ->
                            if (reactorModifier.gasPressure[it]!! != BigDecimal.ZERO && tof[j].signum() != 0) {
                                // The ratio pressure / (tof * c) is the time for this gas to
                                // change by its own full pressure; scaling by maxStepVary and
                                // taking the min keeps each step within that fraction. Example:
                                // pressure 1, tof*c = 0.5, maxStepVary 0.2 gives dt <= 0.4. A gas that
                                // the reactions leave unchanged (zero tof) sets no limit.
                                dt = ((reactorModifier.gasPressure[it]!! / tof[j] / c).abs() * maxStepVary).min(dt)
                            } else if (reactorModifier.gasPressure[it]!! == BigDecimal.ZERO && tof[j] != BigDecimal.ZERO) {
                                // A relative bound cannot be formed from a zero pressure, so a gas
                                // that is still changing gets a fixed small absolute bound
                                // instead.
                                dt = (BigDecimal(1e-8) / c).min(dt)
                            }
                        }

                        // Multiplying a turnover value by this gives its pressure change over dt.
                        val factor = c * dt

                        // Reaction contribution plus inflow/outflow exchange with the feed
                        model[GAS].forEach {
                            // tof is indexed over GAS species, as onSolverFinish builds it.
                            val j = model[GAS].indexOf(it)
                            val reaction = tof[j] * factor
                            val cPrev = gasPressure[it]!!
                            // Pulls each pressure toward the feed: flowRate 1, dt 0.5, volume 2,
                            // feed 1 and current 0.6 give +0.1.
                            val flow = flowRate * dt * (inputPressure[it]!! - cPrev) / volume
                            // An explicit Euler update using pressures from before this step; the
                            // reaction and flow terms are simply summed.
                            gasPressure[it] = cPrev + reaction + flow
                        }

                        // Set only when the loop advances, so the next point continues from this
                        // solved point.
                        lastPoint = p

                        step = dt.toDouble()

                        currentTime += step
                    }
                }
            }

            logger?.info("Solver finished.")
        }

        // The key by which the mapping loop is exposed to callers.
        functionsMap["map_reactor"] = mapReactorCSTR
    }

    companion object : ComponentInstance<MutableReactor0DMapper>(MutableReactor0DMapper::class.java) {
        /**
         * Appended to the base Mapper patterns; optional entries carry defaults, and each
         * predicate enforces the shown range.
         */
        override val values: List<InputPattern<*>> =
            Mapper.values.nAddAllR(listOf(
                BigDecimalPattern("volume", false, null, m@{ return@m it > BigDecimal.ZERO }, "(0, +∞)", unit = "m^3"),
                BigDecimalPattern("area", false, null, m@{ return@m it > BigDecimal.ZERO }, "(0, +∞)", unit = "m^2"),
                BigDecimalPattern("flow_rate", false, null, m@{ return@m it > BigDecimal.ZERO }, "(0, +∞)", unit = "m^3 / s"),
                DoublePattern("max_step_vary", true, 0.2, m@{ return@m it > 0 && it < 1 }, "(0, 1)"),
                DoublePattern("max_step_time", true, 1.0, m@{ return@m it > 0 }, "(0, +∞)", unit = "s"),
                DoublePattern("time_limit", true, 1000.0, m@{ return@m it > 0 }, "(0, +∞)", unit = "s"),
                IntPattern("grid_limit", true, 10000, m@{ return@m it > 0 }, "(0, +∞)")
            ))
    }
}
