/*
 * Computes a degree-of-rate-control matrix for each map point. It nudges the energy constant of
 * each chosen surface species by delta, re-solves the model, and divides the change in each target
 * expression by -delta/(kB·T). Construction reads the parameters, fills targetSpecies and
 * targetExpr, and registers the DRC point data class, the "map_drc" mapper function and the plot
 * rules. mapRateControl hands points to worker threads that each call solveRateControl, which uses
 * getSubstitution to find which constants must be recomputed when one species' energy moves. Rows
 * of the stored matrix follow targetSpecies order and columns follow targetExpr order, matching
 * the item names from the plot rule.
 */
package com.misaria.mukip.components.modifier

import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.availableProcessors
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprLn
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.components.mapper.THREAD
import com.misaria.mukip.components.mapper.task.MultiThreadTask
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.misc.input_pattern.AlgebraExpressionPattern
import com.misaria.mukip.misc.input_pattern.BigDecimalPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.TypedArrayPattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.point.point_data.DRCData
import com.misaria.mukip.species.ADSORBATE
import com.misaria.mukip.species.Fluid
import com.misaria.mukip.species.SURFACE_SPECIES
import com.misaria.mukip.species.Species
import com.misaria.mukip.species.TRANSITION

import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SpeciesEnergyDRCModifier(
    model: KineticModel,
    par: UninitializedClass<*>
) : Modifier(model) {
    /**
     * Insertion-ordered set; its iteration order fixes the row order of every DRC matrix and of
     * the item names.
     */
    val targetSpecies = mutableSetOf<Species>()
    /**
     * Maps an expression name to its target expression; insertion order fixes the column order.
     * Entries from target_expressions overwrite target_tof entries with the same name.
     */
    val targetExpr = mutableMapOf<String, AlgebraExpr>()
    /**
     * Energy step added to each species' constant; its sign and size also set deltaG in
     * solveRateControl.
     */
    val delta: BigDecimal = par.readValue("delta") as BigDecimal

    /**
     * Caches getSubstitution results per species; worker threads share it, hence the concurrent
     * map.
     */
    val substitution = ConcurrentHashMap<Species, Pair<String, List<String>>>()

    /**
     * Registered as "map_drc". A thread count of zero or less means one worker per available
     * processor, and an empty selection means every grid point.
     */
    val mapRateControl: (Int, List<GridPoint>, Any?) -> Unit = { threads, selection, _ ->
        val threadNumber = if (threads > 0) threads else availableProcessors()
        val t0 = System.currentTimeMillis()
        logger?.info("Map rate control with ${THREAD(threadNumber)}.")
        val queue = ConcurrentLinkedQueue<PointInfo>()
        val all = if (selection.isEmpty()) model.mapper.grids.size else selection.size
        val countFinished = AtomicInteger(0)
        val countFailed = AtomicInteger(0)
        model.pi.info.transfer("info.map_in_turn%0%$all%0")
        model.pi.progress.transfer(all, 0)
        if (selection.isEmpty()) {
            queue.addAll(model.gridPoints())
        } else {
            selection.forEach {
                queue.add(model.getPoint(it))
            }
        }
        val onStop: () -> Unit = {
            logger?.info("Map in turn finished. ")
            model.pi.info.transfer(
                "info.map_in_turn_done%" + (all - countFailed.get()) + "%" + countFailed.get() + "%" +
                    (System.currentTimeMillis() - t0) / 1000.0
            )
        }
        val hasPendingChange = AtomicBoolean(false)
        val pointTransfer: () -> Unit = {
            model.pi.info.transfer("info.map_in_turn%${countFinished.get()}%$all%${countFailed.get()}")
            model.pi.progress.transfer(all, countFinished.get())
        }
        val tasks = ArrayList<Runnable>(threadNumber)
        for (j in 0 until threadNumber) {
            // Each worker drains the shared queue until poll returns null, so points are handed
            // out one at a time and none is taken twice.
            tasks.add(Runnable {
                while (true) {
                    val p = queue.poll() ?: break
                    val result = solveRateControl(p)
                    countFinished.incrementAndGet()
                    // A point without a baseline solution counts as failed and its result is not
                    // transferred.
                    if (!result) {
                        countFailed.incrementAndGet()
                    }
                    // Set after every point, success or failure, so the monitor action refreshes
                    // the progress text.
                    hasPendingChange.set(true)
                    if (result) {
                        model.pi.transferResult(p)
                    }
                }
            })
        }
        val task = MultiThreadTask(
            tasks, finalAction = onStop, monitorAction = pointTransfer,
            hasPendingChange = hasPendingChange
        )
        model.mapper.threadTask = task
        task.start()
        model.mapper.threadTask = null
    }

    init {
        // Registers the point data type under "DRC", the key later used by setPointData and the
        // plot rule.
        model.pointDataMap["DRC"] = DRCData::class.java
        // The keywords "ts", "ads" and "all" add whole species groups; any other name must exist
        // in model.species, or the !! throws.
        for (n in par.readValue("species") as Iterable<String>) {
            when (n) {
                "ts" -> targetSpecies.addAll(model[TRANSITION])
                "ads" -> targetSpecies.addAll(model[ADSORBATE])
                "all" -> targetSpecies.addAll(model[SURFACE_SPECIES])
                else -> targetSpecies.add(model.species[n]!!)
            }
        }
        // Exclusions are applied after all inclusions, so they also remove species brought in by a
        // group keyword.
        for (n in par.readValue("excepted_species") as Iterable<String>) {
            targetSpecies.remove(model.species[n]!!)
        }
        val tofNames = par.readValue("target_tof") as Iterable<String>
        // Each target rate must name a Fluid species, or the cast throws; its target is
        // ln(tof[name]), keyed by the species name.
        tofNames.map { model.species[it]!! as Fluid }
            .forEach { targetExpr[it.name] = ExprLn(ExprVar("tof[${it}]")) }
        targetExpr.putAll(par.readValue("target_expressions") as Map<String, AlgebraExpr>)
        model.mapper.functionsMap["map_drc"] = mapRateControl
        // Item names are species-major. For example, species CO* with targets CO2 and r2 gives
        // "CO* to CO2", "CO* to r2", matching the rows and columns of the matrix.
        model.getItemRules["Degree of rate control"] = {
            targetSpecies.flatMap { s ->
                targetExpr.map {
                    "${s} to ${it.key}"
                }
            }
        }
        model.getPointDataRules["Degree of rate control"] = {
            (it.getPointData("DRC") as DRCData?)?.vector
        }
    }

    override fun addPlotTypes() = listOf("Degree of rate control")

    /**
     * Maps each constant expression's name to the variables it reads; it is built once on first
     * use and lets getSubstitution follow dependencies.
     */
    val constantVariables by lazy {
        model.solver.constantExpressionDictionary
            .map { it.key to it.value.variables }
            .toMap()
    }

    // Finds the energy constant of the species and all constants derived from it
    fun getSubstitution(species: Species): Pair<String, List<String>> = substitution.getOrPut(species) {
        // Tries G, then H, then ZPE for the species; the first one present as a global or point
        // constant is perturbed, and if none is present an exception is thrown.
        val targetVar = listOf("G[$species]", "H[$species]", "ZPE[$species]").firstOrNull {
            model.solver.globalConstant.containsKey(it) || it in model.solver.pointConstants!!
        } ?: throw Exception("Cannot modify free energy of $species!")
        val affectedVars = mutableListOf(targetVar)
        // Grows the affected list round by round, adding every constant whose expression reads an
        // already affected name, until a round adds nothing. For example, with Ea1 = f(G[CO*]) and
        // k1 = g(Ea1), the rounds add Ea1 and then k1, giving ("G[CO*]", [Ea1, k1]).
        do {
            val newVars = model.solver.constantExpressionDictionary.keys
                .filter { key ->
                    key !in affectedVars && constantVariables[key]!!.any {
                        affectedVars.contains(
                            it
                        )
                    }
                }
                .toList()
            affectedVars.addAll(newVars)
        } while (newVars.isNotEmpty())
        // Drops the target itself so the list holds only the constants to recompute, in discovery
        // order.
        affectedVars.removeAt(0)
        return@getOrPut (targetVar to affectedVars)
    }

    fun solveRateControl(p: PointInfo, thread: Int = -1): Boolean {
        // Without a baseline solution there is nothing to compare against or start from, so the
        // point fails.
        val p0 = model.solver.getVector(p) ?: return false
        val vars = model.solver.getFinePointValues(p)
        val map0 = mutableMapOf<AlgebraExpr, Number>()
        // Baseline value r0 of each target, in targetExpr order.
        val r0 = targetExpr.values.map {
            it.arithmetic(vars, model.solver.expressionDictionary, map0).nToBigDecimal()
        }

        if (model.solver.getVector(p) == null) {
            return false
        }
        // One row per species and one column per target; entries stay NaN for any species whose
        // perturbed solve throws, since the catch leaves them untouched.
        val ret = Array(targetSpecies.size) { DoubleArray(targetExpr.size) { Double.NaN } }
        // Scratch point that takes the perturbed constants, so the constants and solution of p
        // stay unchanged.
        val pDelta = PointInfo(model, p.mapPoint, null, p.parameter)
        fun resetConst() {
            for (entry in p.constants) {
                pDelta.constants[entry.key] = entry.value
            }
        }
        // Sets the target constant, then re-evaluates each derived constant from pDelta's current
        // constants, in list order.
        fun setVar(targetVar: String, affectedVars: List<String>, value: BigDecimal) {
            pDelta.constants[targetVar] = value
            for (name in affectedVars) {
                pDelta.constants[name] = model.solver.constantExpressionDictionary[name]!!.arithmetic(
                    pDelta.constants,
                    model.solver.constantExpressionDictionary
                )
            }
        }
        resetConst()
        targetSpecies.forEachIndexed { index, species ->
            val (targetVar, affectedVars) = getSubstitution(species)
            val initVal = pDelta.constants[targetVar]!!.nToBigDecimal()
            // Only one species is shifted at a time; the others keep their baseline constants.
            setVar(targetVar, affectedVars, initVal + delta)
            try {
                // Starts the perturbed solve from the baseline vector p0.
                model.solver.solveWithInitialValue(
                    pDelta, p0,
                    pf = model.mapper.flag
                )
                // Boltzmann constant in eV/K
                val deltaG = ((-delta).div(pDelta.constants["T"]!!.nToBigDecimal())).div(
                    8.617330266220822e-5.nToBigDecimal()
                )
                val vars1 = model.solver.getFinePointValues(pDelta)
                // Fresh map for the perturbed evaluation, kept apart from map0.
                val map1 = mutableMapOf<AlgebraExpr, Number>()
                val r1 = targetExpr.values.map {
                    it.arithmetic(vars1, model.solver.expressionDictionary, map1).nToBigDecimal()
                }
                for (j in targetExpr.entries.indices) {
                    // Divides the change in each target by deltaG = -delta/(kB·T). For example,
                    // delta 1e-10 eV at T 500 K gives kB·T ≈ 0.04309 eV and deltaG ≈ -2.321e-9, so
                    // a drop of 2.321e-9 in ln(tof) yields 1.0.
                    ret[index][j] = ((r1[j] - r0[j]).div(deltaG)).toDouble()
                }
            } catch (ex: Exception) {
            }
            // Restoring the constants and clearing the vector and tof keeps one species'
            // perturbation out of the next species' solve.
            resetConst()
            model.solver.setVector(pDelta, null)
            pDelta.tof = null
        }

        // Stored and reported as success even if some rows are NaN; only a missing baseline
        // returns false.
        p.setPointData("DRC", DRCData(ret))
        return true
    }

    companion object : ComponentInstance<SpeciesEnergyDRCModifier>(
        SpeciesEnergyDRCModifier::class.java
    ) {
        /**
         * Defaults: every surface species, no exceptions, no targets, and an energy step of 1e-10.
         */
        override val values: List<InputPattern<*>> = listOf(
            TypedArrayPattern("species", true, listOf("all"), StringPattern("species", false, null), "Species"),
            TypedArrayPattern(
                "excepted_species", true, listOf(), StringPattern("excepted_species", false, null),
                "Excepted species"
            ),
            TypedArrayPattern("target_tof", true, listOf(), StringPattern("target_tof", false, null), "Target rates"),
            TypedMapPattern(
                "target_expressions", true, mapOf(),
                AlgebraExpressionPattern("target_expression", false, null)
            ),
            BigDecimalPattern("delta", true, BigDecimal("1e-10"))
        )
    }
}
