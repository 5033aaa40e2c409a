/*
 * Finds the equilibrium partial pressures of a reaction network made only of gases, using Newton
 * iteration. At construction it builds symbolic equations, one per gas: the partial pressures must
 * sum to the total pressure, the gases after the first reactions+1 must keep the proportions
 * reachable from the feed through reaction extents, and ln Q plus each reaction's G[i]_RT term
 * must vanish. It also derives their symbolic Jacobian once. solveWithInitialValue fills a shared
 * variable map with energies and scaled feed pressures. NewtonRoot then evaluates the equations
 * and Jacobian by writing each trial pressure vector into that map, and the accepted vector
 * becomes the point's pressure.
 */
package com.misaria.mukip.components.solver

import Jama.Matrix
import com.misaria.mukip.mapBDV
import com.misaria.mukip.sum
import com.misaria.mukip.algebra.big_algebra.BDErrorQueue
import com.misaria.mukip.algebra.big_algebra.BDMatrix
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.big_decimal_math.isZero
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprAdd
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprLn
import com.misaria.mukip.algebra.expr.ExprMultiply
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.algebra.expr_algebra.ExprMatrix
import com.misaria.mukip.components.mapper.task.PauseFlag
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.solver.iterative_solver.NewtonRoot
import com.misaria.mukip.exception.MKMRunTimeException
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.species.Gas
import com.misaria.mukip.species.GAS
import java.math.BigDecimal

class GasPhaseEquilibriumSolver(model: KineticModel, par: UninitializedClass<*>) : Solver(model, par) {

    companion object : ComponentInstance<GasPhaseEquilibriumSolver>(GasPhaseEquilibriumSolver::class.java) {
        override val values: List<InputPattern<*>> = Solver.values
    }

    /**
     * The order of this list fixes the order of the unknowns, the Jacobian columns and the entries
     * of the pressure vector.
     */
    val gases = model[GAS]
    /**
     * Is zero when the partial pressures sum to p; for example, pressures 0.3 and 0.7 with p = 1
     * give 1 - 1 = 0.
     */
    val exprTotalPressure: AlgebraExpr = (ExprAdd.exprAdd(gases.map { g -> g.exprVar }) / ExprVar("p") - ExprConst.EONE).simplify()

    /**
     * Builds the reaction quotient: final-state variables raised to their counts, divided by the
     * same product over the initial state.
     */
    val eqExpr = model.reactions.values.map { r ->
        ExprMultiply(r.finalState.map { (sp, n) -> ExprVar(sp.id, n) }) /
                ExprMultiply(r.initialState.map { (sp, n) -> ExprVar(sp.id, n) }).simplify()
    }

    val exprRatio: List<AlgebraExpr>

    /**
     * Is zero when ln Q equals minus the reaction's G[i]_RT value, which solveWithInitialValue
     * supplies.
     */
    val exprEquilibrium = eqExpr.mapIndexed { i, e -> ExprLn(e) + ExprVar("G[${i}]_RT") }

    val equilibriums: List<AlgebraExpr>

    val jacobi: List<List<AlgebraExpr>>

    init {
        varList = gases.map { it.id }
        // Requires at least two more gases than reactions; the equation count 1 + (gases -
        // reactions - 1) + reactions then equals the number of unknown gases.
        if (gases.size - model.reactions.size < 2) {
            throw Exception("Unsolvable! The number of reactions should not be less than number of gases minus 2.")
        }
        for (r in model.reactions.values) {
            for (sp in r.initialState) {
                if (sp.first !is Gas) {
                    throw Exception("All species should be gas while using GasPhaseEquilibriumSolver!")
                }
            }
            for (sp in r.finalState) {
                if (sp.first !is Gas) {
                    throw Exception("All species should be gas while using GasPhaseEquilibriumSolver!")
                }
            }
        }
        // Builds one stoichiometric vector per reaction over the gases, negative for consumed and
        // positive for produced; A + 2B -> C over [A, B, C] gives [-1, -2, 1].
        val rc = model.reactions.values.map { r ->
            // reaction coefficient
            val a = Array(gases.size) { 0 }
            r.initialState.forEach { (sp, n) ->
                val idx = gases.indexOfFirst { it == sp }
                a[idx] -= n
            }
            r.finalState.forEach { (sp, n) ->
                val idx = gases.indexOfFirst { it == sp }
                a[idx] += n
            }
            a
        }
        // coefficient matrix of the linear system in the reaction extents
        val rxDet = ExprMatrix(model.reactions.size, model.reactions.size) { i, j -> gases[i + 1].exprVar * rc[j][0] - gases[0].exprVar * rc[j][i + 1] }
        // constant matrix
        val rxB = ExprMatrix(model.reactions.size, 1) { i, _ -> gases[0].exprVar * ExprVar("p0[${gases[i + 1]}]") - gases[i + 1].exprVar * ExprVar("p0[${gases[0]}]") }
        // solution of x: x[i] = rxM[i] / rxDet

        val denominator = rxDet.det()
        // Applies Cramer's rule: determinant ri has column ri replaced by rxB, so extent x[ri] =
        // numerators[ri] / denominator. The rows come from requiring p[k](p0[0] + Σ rc[j][0]x[j])
        // = p[0](p0[k] + Σ rc[j][k]x[j]) for gases 1..reactions.
        val numerators = (0 until model.reactions.size).map { ri ->
            ExprMatrix(model.reactions.size, model.reactions.size) { i, j ->
                if (j == ri) {
                    rxB[i][0]
                } else {
                    rxDet [i][j]
                }
            }.det()
        }

        // Applies the same proportion condition to each remaining gas with the extents
        // substituted, multiplied through by denominator so that no division by the determinant
        // appears.
        val ratios = (model.reactions.size + 1 until gases.size).map { ii ->
            val numerator = gases[ii].exprVar * (denominator * ExprVar("p0[${gases.first()}]") + ExprAdd.exprAdd(numerators.mapIndexed { i, nu -> nu * rc[i][0] })) - gases.first().exprVar * (denominator * ExprVar("p0[${gases[ii]}]") + ExprAdd.exprAdd(numerators.mapIndexed { i, nu -> nu * rc[i][ii] }))
            numerator.simplify() / ExprVar("p")
        }

        exprRatio = ratios.map { it.expand().simplify() }

        equilibriums = ArrayList<AlgebraExpr>(gases.size)

        // Equation order is total pressure, then ratios, then equilibriums; the jacobi rows and nF
        // entries follow this order.
        equilibriums.add(exprTotalPressure)
        equilibriums.addAll(exprRatio)
        equilibriums.addAll(exprEquilibrium)

        // jacobi[i][j] is the derivative of equation i with respect to gas j; it is derived
        // symbolically here and only evaluated numerically while solving.
        jacobi = List(gases.size) { i ->
            gases.map { gas ->
                equilibriums[i].derivative (gas.id, emptyMap()).simplify()
            }
        }

    }

    /**
     * An exact zero is replaced by 1e-10 so the logarithms and quotients in the equations stay
     * defined.
     */
    fun updatePressure(p: BDVector, values: MutableMap<String, BigDecimal>) {
        gases.forEachIndexed { i, gas ->
            values[gas.id] = if (p[i].isZero()) BigDecimal(1e-10) else p[i]
        }
    }

    override fun solveWithInitialValue(p: PointInfo, initialValue: BDVector, source: PointInfo?, pf: PauseFlag?, check: (() -> Unit)?) {
        val totalPressure = p.parameter.p!!
        val values = getPointValues(p).also { it["p"] = totalPressure.toBigDecimal() }
        // Each G[n]_RT below is the reaction's energy expression, evaluated on the point's values
        // and divided by this kBT.
        val kBT = (8.617330266220822e-05 * p.parameter.t!!).nToBigDecimal()
        model.reactions.values.forEachIndexed { n, r ->
            values["G[$n]_RT"] = (r.energyExpr.first.arithmetic(values, expressionDictionary).nToBigDecimal() / kBT)
        }
        // Evaluates each gas's concentration expression at the total pressure to get the feed
        // pressures.
        val p0 = gases.map { s -> s.concentration.arithmetic(mapOf<String, Number>("p" to totalPressure)).nToBigDecimal() }
        // Rescales the feed so it sums to the total pressure; concentrations 1 and 3 with total 2
        // give r = 0.5 and pressures 0.5 and 1.5.
        val r = totalPressure.toBigDecimal() / p0.sum()
        val reactionInitialPressure = p0.mapBDV { it * r }
        gases.forEachIndexed { i, gas ->
            values["p0[$gas]"] = reactionInitialPressure[i]
        }
        val initialPressure = BDVector(gases.size)
        // A supplied initial vector is used only when its size matches the gas count; otherwise
        // iteration starts from the scaled feed.
        if (initialValue.size == gases.size) {
            for (i in gases.indices) {
                initialPressure[i] = if (initialValue[i].isZero()) BigDecimal(1e-10) else initialValue[i]
            }
        } else {
            for (i in gases.indices) {
                initialPressure[i] = if (reactionInitialPressure[i].isZero()) BigDecimal(1e-10) else reactionInitialPressure[i]
            }
        }
        updatePressure(initialPressure, values)
        // Both nF and jacobian overwrite the gas pressures in the shared values map before
        // evaluating, so each result reflects the vector passed in.
        val nF = { pp: BDVector ->
            updatePressure(pp, values)
            equilibriums.mapBDV { it.arithmetic(values).nToBigDecimal() }
        }
        val jacobian = { pp: BDVector ->
            updatePressure(pp, values)
            BDMatrix(jacobi.size, jacobi.size) { i, j -> jacobi[i][j].arithmetic(values).nToBigDecimal() }
        }
        val jacobianDouble: (BDVector) -> Matrix = { pp: BDVector -> Matrix(jacobian(pp).let { j -> Array(j.rows) { i -> DoubleArray(j.columns) { k -> j[i, k].toDouble() } } }) }
        // Clamps every component to at least 1e-20 so the iterate stays positive.
        val constraint = { p: BDVector -> p.mapBDV { if (it > BigDecimal(1e-20)) it else BigDecimal(1e-20) } }

        // Stays null unless some step converges; a null value after iteration raises "Null
        // result!".
        var pressure: BDVector? = null
        val nrSolver = NewtonRoot(nF, norm, jacobian, jacobianDouble, constraint, initialPressure)
        // Collects recent errors. add returns false when the history is judged divergent.
        val oldError = BDErrorQueue(8, errorThreshold, 5)
        // Returning true ends iteration; each step first runs the termination check and the
        // optional custom check.
        nrSolver.iterate { x, error ->
            pf?.checkTerminate()
            check?.invoke()
            if (error < tolerance) {
                // A converged vector with any component below minValidValue is rejected with an
                // exception rather than stored.
                x.forEachIndexed { i, c ->
                    if (c < minValidValue) {
                        throw MKMRunTimeException("Wrong solution! (c[$i] = ${"%.6e".format(c)})")
                    }
                }
                pressure = x
                true
            } else {
                if (!oldError.add(error)) {
                    throw MKMRunTimeException("Divergent results!")
                }
                false
            }

        }
        (pressure ?: throw MKMRunTimeException("Null result!")).let { p.pressure = it }
    }

    override fun validPointValue(p: PointInfo): Boolean {
        // A missing pressure vector counts as invalid; zero entries are accepted.
        return p.pressure?.all { bd -> bd.signum() >= 0 } ?: false
    }

    /**
     * The point's pressure vector serves as this solver's state vector for both get and set.
     */
    override fun getVector(p: PointInfo): BDVector? {
        return p.pressure
    }

    override fun setVector(p: PointInfo, value: BDVector?) {
        p.pressure = value
    }

    override fun plotTypes(): List<String> {
        // "pressure" is always offered; "custom" is added only when the model defines custom
        // plots.
        val types = mutableListOf("pressure")
        if (model.customPlot.isNotEmpty()) {
            types.add("custom")
        }
        return types
    }

}
