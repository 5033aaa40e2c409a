/*
 * Builds steady-state balance equations from a kinetic model. Each adsorbate's net rate is the
 * signed sum of reaction rates r[n], weighted by how many of it each reaction consumes or
 * produces, and the user-supplied extra equations are appended after these balances. The solution
 * vector holds the adsorbate entries first and the extra variables after them. getVector,
 * setVector and constraintVector therefore split or join at variableList.size, and the extra part
 * lives in its own "extra" point data. After solving, setVariables evaluates the fluid turnover
 * frequencies and, when some reaction carries electrons, the current.
 */
package com.misaria.mukip.components.solver

import com.misaria.mukip.mapBDV
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprAdd
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprMultiply
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.algebra.nAddAllR
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.AlgebraExpressionPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.TypedArrayPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.point.point_data.BDVectorData
import com.misaria.mukip.species.FLUID
import java.math.BigDecimal

open class SteadyStateSolver(model: KineticModel, par: UninitializedClass<*>) : CoverageSolver(model, par) {
    var current: AlgebraExpr? = null
    val extraVariables: List<String> = par.readValue("extra_variables") as List<String>
    val extraEquations: List<AlgebraExpr> = par.readValue("extra_equations") as List<AlgebraExpr>

    init {
        if (extraVariables.isNotEmpty()) {
            // The "extra" point data type is registered only when extra variables exist, since
            // only then is that data written or read.
            model.pointDataMap["extra"] = BDVectorData::class.java
        }
        varList = variableList.map { it.id }.nAddAllR(extraVariables)
        // Example: a reaction n that consumes 2 of an adsorbate and produces 1 contributes -2*r[n]
        // + 1*r[n]. An adsorbate absent from every reaction gets an empty sum.
        residues = variableList.map { ads ->
            ExprAdd.exprAdd(model.reactions.flatMap { (n, r) ->
                r.initialState.mapNotNull { (s, multiplicity) ->
                    if (s === ads) {
                        ExprMultiply(ExprConst(-multiplicity), ExprVar("r[$n]"))
                    } else null
                } + r.finalState.mapNotNull { (s, multiplicity) ->
                    if (s === ads) {
                        ExprMultiply(ExprConst(multiplicity), ExprVar("r[$n]"))
                    } else null
                }
            }).simplify()
        }.nAddAllR(extraEquations)

        // The extra equations are dropped so that each adsorbate is paired only with its own
        // balance, stored under "d<id>_dt".
        val residueIterator = residues.dropLast(extraEquations.size).iterator()
        val variableIterator = variableList.iterator()
        while (residueIterator.hasNext() && variableIterator.hasNext()) {
            val dt = residueIterator.next()
            val ads = variableIterator.next()
            expressionDictionary["d${ads.id}_dt"] = dt
        }
        if (residueIterator.hasNext() || variableIterator.hasNext()) {
            throw Exception("Can not zip tho collections with different size!")
        }

        // turnover frequency of each fluid
        model[FLUID].forEach { flu ->
            expressionDictionary["tof[$flu]"] = ExprAdd.exprAdd(model.reactions.flatMap { (n, r) ->
                r.initialState.mapNotNull { (s, multiplicity) ->
                    if (s === flu) {
                        // This uses the same sign convention as the adsorbates, so a fluid that is
                        // net consumed gets a negative turnover frequency.
                        ExprMultiply(ExprConst(-multiplicity), ExprVar("r[$n]"))
                    } else null
                } + r.finalState.mapNotNull { (s, multiplicity) ->
                    if (s === flu) {
                        ExprMultiply(ExprConst(multiplicity), ExprVar("r[$n]"))
                    } else null
                }
            }).simplify()
        }

        // current stays null when no reaction transfers electrons, and setVariables then skips the
        // current.
        if (model.reactions.values.any { it.electron != 0 }) {
            current = ExprAdd.exprAdd(model.reactions.flatMap { (n, r) ->
                listOfNotNull(if (r.electron != 0) ExprConst(r.electron) * ExprVar("r[$n]") else null)
            })
        }
    }

    override fun getVector(p: PointInfo): BDVector? {
        if (extraVariables.isEmpty()) {
            return super.getVector(p)
        }
        // Returns null when either the coverage part or the stored extra data is missing. The
        // joined order matches varList: adsorbates first, then extras.
        val c = super.getVector(p) ?: return null
        val extra = (p.getPointData("extra") as BDVectorData?)?.value
            ?: return null
        return (c join extra)
    }

    /**
     * Entries beyond the adsorbate variables are stored as the "extra" point data.
     */
    override fun setVector(p: PointInfo, value: BDVector?) {
        if (extraVariables.isEmpty()) {
            super.setVector(p, value)
            return
        }

        // With a null value the parent receives null and the "extra" data is left as it was.
        super.setVector(p, value?.subVector(0, variableList.size))
        p.setPointData("extra", BDVectorData((value ?: return).subVector(variableList.size, varSize) ?: return))
    }

    override fun constraintVector(x: BDVector): BDVector {
        return if (extraVariables.isEmpty()) {
            super.constraintVector(x)
        } else {
            // Only the adsorbate part goes through the parent's constraints; the extra variables
            // pass through unchanged.
            super.constraintVector(x.subVector(0, variableList.size)) join x.subVector(variableList.size, varSize)
        }
    }

    /**
     * Stores the turnover frequencies and, if any reaction transfers electrons, the current of the point.
     */
    override fun setVariables(p: PointInfo, vector: BDVector, vars: Map<String, BigDecimal>) {
        // init adds one "tof[...]" expression per fluid, and each is evaluated here with the
        // solved variable values.
        val tof = mapBDV(model[FLUID]) { flu ->
            expressionDictionary["tof[$flu]"]!!.arithmetic(vars, expressionDictionary).nToBigDecimal()
        }
        p.tof = tof

        current?.let {
            val c = it.arithmetic(vars, expressionDictionary)
            p.current = c.toDouble()
        }
    }


    companion object : ComponentInstance<SteadyStateSolver>(SteadyStateSolver::class.java) {

        /**
         * Adds the extra variable names and equations to the parent's inputs. Both default to
         * empty lists, which keeps all extra-variable handling switched off.
         */
        override val values: List<InputPattern<*>> =
            CoverageSolver.values.nAddMultiR(
                TypedArrayPattern(
                    "extra_variables", true, emptyList(), StringPattern("variable", false, null), "variable"
                ),
                TypedArrayPattern(
                    "extra_equations", true, emptyList(), AlgebraExpressionPattern("equation", false, null), "equation"
                )
            )
    }
}
