/*
 * Solves for surface coverages by treating one species per site as dependent on the others, so the
 * Newton and ODE solvers work only on the remaining independent adsorbate coverages. The first
 * init block picks each site's derived species, writes its algebraic expression into
 * expressionDictionary and precomputes the totals and weights that later methods reuse. getVector
 * and setVector pass through inputCoverage and outputCoverage to convert between the full
 * adsorbate vector on a PointInfo and the reduced variable vector. constraintVector and
 * odeStepConstraint keep Newton iterates and ODE steps within site capacities, and ODE builds each
 * variable's rate expression from reaction stoichiometry.
 */
package com.misaria.mukip.components.solver

import com.misaria.mukip.forEachZipped
import com.misaria.mukip.mapBDV
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.clamp
import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.big_decimal_math.isZero
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprAdd
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprMultiply
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.components.guesser.ODEInterface
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.species.ADSORBATE
import com.misaria.mukip.species.Adsorbate
import com.misaria.mukip.species.SITE
import com.misaria.mukip.species.Site
import com.misaria.mukip.species.Species

import java.math.BigDecimal

abstract class CoverageSolver(model: KineticModel, par: UninitializedClass<*>) : NewtonSolver(model, par), ODEInterface {

    /**
     * Input patterns are those of NewtonSolver, combined through nAddMultiR.
     */
    companion object : ComponentInstance<CoverageSolver>(CoverageSolver::class.java) {
        override val values: List<InputPattern<*>> = nAddMultiR(NewtonSolver.values)
    }

    /**
     * The order of this list fixes the index order of every full coverage vector stored on a
     * point.
     */
    val adsorbates = model[ADSORBATE]

    /**
     * Each site mapped to the species whose coverage is derived from the others on that site
     * (the site itself, or an adsorbate occupying only that site).
     */
    val derivableMap = mutableMapOf<Site, Species>()

    /**
     * For each derived adsorbate, its site total divided by n, paired with one weight per entry of
     * variableList, the occupied count divided by n, or null when that variable does not sit on
     * the site.
     */
    protected val derivableAdsorbate: Map<Adsorbate, Pair<BigDecimal, List<BigDecimal?>>>
    protected val derivableSites: Map<Site, Pair<BigDecimal, List<BigDecimal?>>>
    /**
     * Only when true do the full and reduced vectors differ; a derived site alone leaves every
     * adsorbate a variable.
     */
    protected val anyAdsorbateDerivable: Boolean
    /**
     * For each entry of variableList, its index in adsorbates, used by inputCoverage to pick
     * values out of the full vector.
     */
    protected val variableMap: List<Int>
    val variableList: List<Adsorbate>


    init {
        val derivableAdsorbate = mutableMapOf<Adsorbate, Pair<BigDecimal, List<BigDecimal?>>>()
        val derivableSites = mutableMapOf<Site, Pair<BigDecimal, List<BigDecimal?>>>()
        model.species.values.filterIsInstance<Site>().forEach { s ->
            val adsOnSite = model[ADSORBATE].filter { it.site.containsKey(s) }
            // A real site gets its own free coverage as the derived quantity; a virtual site
            // cannot be empty, so it needs at least two adsorbates, one of which is derived.
            if (s.notVirtual) {
                if (adsOnSite.isEmpty()) {
                    logger?.warning("There is no species on site $s.")
                } else {
                    derivableMap[s] = s
                }
            } else if (adsOnSite.size < 2) {
                logger?.warning("There is only one species on site $s, which cannot be empty.")
            } else {
                // Among adsorbates occupying only this site, the one with the smallest composition
                // sum is derived; if none exists, construction fails.
                derivableMap[s] = adsOnSite.filter { it.site.size == 1 }.minByOrNull { it.composition.values.sum() }
                    ?: throw Exception("There must be at least one species that only occupies site \"$s\".")
            }
        }
        anyAdsorbateDerivable = derivableMap.values.any { it is Adsorbate }
        // When no derived species is an adsorbate, every adsorbate stays a variable and the
        // coverage vectors pass through unchanged.
        variableList = if (!anyAdsorbateDerivable) this.adsorbates else {
            // filter keeps the order of adsorbates, which outputCoverage relies on when walking
            // both lists with one index.
            adsorbates.filter { it !in derivableMap.values }
        }
        variableMap = variableList.map { adsorbates.indexOf(it) }
        derivableMap.forEach { (s, sp) ->
            val vectorParts = model[ADSORBATE].filter { it != sp && it.site.containsKey(s) }.map { it to it.site[s]!! }
            val exprList = mutableListOf<Pair<AlgebraExpr, Boolean>>(ExprConst(s.total) to true)
            vectorParts.forEach { (ads, count) ->
                val multiply = if (count == 1) ads.exprVar else ExprConst(count) * ads.exprVar
                exprList += multiply to false
            }
            // n is how many of this site the derived adsorbate occupies. With total 1, derived D
            // taking 2, A taking 1 and B taking 2, the expression becomes (1 - A - 2B) / 2.
            val n = if (sp is Adsorbate) sp.site[s]!! else 1
            val delta = ExprAdd(exprList)
            expressionDictionary[sp.id] = if (n == 1) delta else delta / ExprConst(n)
            if (sp is Site) {
                // A derived site stores its total and raw per-variable counts, with no division.
                derivableSites[sp] = BigDecimal(s.total.toString()) to variableList.map { ads ->
                    ads.site[s]?.let { BigDecimal(it) }
                }
            }
            if (sp is Adsorbate) {
                derivableAdsorbate[sp] =
                    (BigDecimal(s.total.toString()) div BigDecimal(n)) to variableList.map { ads ->
                        ads.site[s]?.let { BigDecimal(it) div BigDecimal(n) }
                    }
            }
        }
        this.derivableAdsorbate = derivableAdsorbate
        this.derivableSites = derivableSites
    }

    // Upper bound of each variable: the smallest site total divided by the number of that site it occupies
    val maxCoverage = variableList.mapBDV {
        it.site.minOf { (s, n) ->
            BigDecimal(s.total.toString()) div BigDecimal(n)
        }
    }

    /**
     * The most a derived species can hold: a site's own total, or, for an adsorbate, the smallest
     * total divided by count over its sites.
     */
    val maxCoverageDerivable = derivableMap.map { (s, sp) ->
        val tot = if (sp is Adsorbate) {
            sp.site.minOf { (s2, n) ->
                BigDecimal(s2.total.toString()) div BigDecimal(n)
            }
        } else {
            BigDecimal(s.total.toString())
        }
        sp to tot
    }.toMap()

    init {
        if (model.species.containsKey("ele")) {
            expressionDictionary["ele"] = ExprConst.EONE
        }
    }

    /**
     * Drops the derived adsorbates from a full vector, keeping variables in variableList order.
     */
    fun inputCoverage(coverage: BDVector): BDVector {
        if (!anyAdsorbateDerivable) return coverage
        return variableMap.mapBDV { i -> coverage[i] }
    }

    /**
     * Rebuilds the full vector: index i advances only on variables, and each derived adsorbate is
     * its total minus the weighted sum of the variables on its site.
     */
    fun outputCoverage(vector: BDVector): BDVector {
        if (!anyAdsorbateDerivable) return vector
        var i = 0
        return adsorbates.mapBDV { ads ->
            if (variableList.getOrNull(i) == ads) vector[i++]
            else derivableAdsorbate[ads]!!.let { (total, weights) ->
                var c = total
                vector.zip(weights).forEach { (vi, w) -> if (w != null) c = c - vi * w }
                c
            }
        }
    }

    /**
     * Clamps each variable into [minValidValue, maxCoverage], then shrinks the variables that
     * share a site whose derived coverage has gone below minValidValue. clamped is changed in
     * place, so later derived species see values already scaled for earlier ones.
     */
    override fun constraintVector(x: BDVector): BDVector {
        val clamped = x.transformIndexed { i, v -> v.clamp(minValidValue, maxCoverage[i]) }
        derivableMap.forEach { (s, sp) ->
            when (sp) {
                is Site -> derivableSites[sp]!!
                is Adsorbate -> derivableAdsorbate[sp]!!
                else -> return@forEach
            }.let { (total, n) ->
                var c = total
                clamped.zip(n).forEach { (xi, ni) -> if (ni != null) c = c - xi * ni }
                // Modify vector not out of bound to ensure that derivable coverage is in bound.
                if (c < minValidValue) {
                    // With a site of total 1 and a derived value of -0.2, k = (1 + 1 + 0.2) / 1 =
                    // 2.2; the occupied sum of 1.2 drops to about 0.545, which leaves the derived
                    // value near 0.455.
                    val k = (maxCoverageDerivable[sp]!! + total - c) div total
                    n.forEachIndexed { i, ni ->
                        if (ni == null) return@forEachIndexed
                        clamped[i] = clamped[i] div k
                    }
                }

            }

        }

        return clamped
    }

    override fun getVector(p: PointInfo) = p.coverage?.let { inputCoverage(it) }

    override fun setVector(p: PointInfo, value: BDVector?) {
        p.coverage = value?.let { outputCoverage(it) }
    }

    override fun validPointValue(p: PointInfo): Boolean {
        // A point is usable only after both TOF and coverage are set.
        p.tof ?: return false
        p.coverage ?: return false
        try {
            adsorbates.zip(p.coverage!!).forEach { (_, c) ->
                if (c < BigDecimal.ZERO) return false
                if (c < minValidValue) return false
            }
            // zip stops at the shorter list, so a length mismatch is checked after the loop; the
            // thrown exception lands in the catch and yields false.
            if (adsorbates.size != p.coverage!!.size) throw Exception("Can not zip tho collections with different size!")
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Coverage and TOF are always offered; the other plot types depend on model settings, and
     * electron-transferring reactions are needed for both current entries.
     */
    override fun plotTypes(): List<String> { val list = mutableListOf("coverage", "TOF")
        if (model.selectivityAtom.isNotEmpty()) list += "selectivity"
        if (model.reactions.values.any { it.electron != 0 }) {
            list += "current"
            if (adsorbates.any { it.site.keys.first().density != null } || model.fixedPars.values.containsKey("siteDensity")) list += "current density"
        }
        if (model.customPlot.isNotEmpty()) list += "custom"
        model.modifiers.forEach { list += it.addPlotTypes() }
        return list
    }

    override val ODEVarList: List<String> get() = variableList.map { it.id }

    /**
     * For each variable, the sum over reactions of minus the reactant coefficient times r[n] plus
     * the product coefficient times r[n]. Species are matched by identity.
     */
    override val ODE: List<AlgebraExpr> get() = variableList.map { ads ->
        ExprAdd.exprAdd(ArrayList<AlgebraExpr>().also { list ->
            model.reactions.forEach { (n, r) ->
                r.initialState.forEach { p ->
                    if (p.first !== ads) return@forEach
                    list += ExprMultiply(ExprConst(-p.second), ExprVar("r[$n]"))
                }
                r.finalState.forEach { p ->
                    if (p.first !== ads) return@forEach
                    list += ExprMultiply(ExprConst(p.second), ExprVar("r[$n]"))
                }
            }
        }).simplify()
    }

    override fun inputODEGuess(vector: BDVector, p: PointInfo, vars: Map<String, BigDecimal>) = vector

    /**
     * Returns the largest step along dt before x + step*dt leaves its bounds, starting from a huge
     * sentinel. A variable at 0.3 falling at rate 0.1 limits the step to 3; a rising one is
     * limited by each site's total divided by its count.
     */
    override fun odeStepConstraint(x: BDVector, dt: BDVector): BigDecimal {
        var step = BigDecimal(1E99)
        x.forEachZipped(dt, variableList) { x, dt, ads ->
            if (dt.isZero()) return@forEachZipped
            if (dt < BigDecimal.ZERO) {
                step = step.min(x div -dt)
            } else {
                ads.site.forEach { (s, v) ->
                    step = step.min((BigDecimal((s.total / v).toString()) - x) div dt)
                }
            }
        }
        // A second pass bounds each site's summed occupancy, weighted by site counts, between zero
        // and the site total, a limit the per-variable checks above cannot enforce.
        model[SITE].forEach { s ->
            var d = BigDecimal.ZERO
            var occupied = BigDecimal.ZERO
            x.forEachZipped(dt, variableList) { x, dt, ads ->
                if (!ads.site.containsKey(s)) return@forEachZipped
                BigDecimal.valueOf(ads.site[s]!!.toLong()).let { d += dt*it; occupied += x*it }
            }
            if (d.isZero()) return@forEach
            step = step.min(if (d < BigDecimal.ZERO) occupied div -d else (BigDecimal(s.total.toString()) - occupied) div d)
        }
        return step
    }

    /**
     * Hands the ODE solver the same dictionary that the init blocks filled with the
     * derived-species and ele expressions.
     */
    override fun odeExpressionDictionary() = this.expressionDictionary
}
