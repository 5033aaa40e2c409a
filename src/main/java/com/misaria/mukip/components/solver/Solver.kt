/*
 * Abstract solver base that gathers a model's reaction, species and user-supplied expressions into
 * one name-to-expression dictionary, then separates out the entries that do not depend on the
 * solved variables. Reaction and species entries are added during construction. A step registered
 * on the model runs later and, in order, builds scaler expressions, applies custom overrides and
 * analyses constants. That analysis folds global constants into numbers and compiles per-point
 * constant expressions into one evaluator, which buildPointConstants applies to each point.
 * updateGlobalConstant refolds the dependent constants and rebuilds every grid point, while
 * subclasses provide vector storage and the actual solve.
 */
package com.misaria.mukip.components.solver

import com.misaria.mukip.mapBDV
import com.misaria.mukip.algebra.ExpressionCompiler
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.convergencePrecision
import com.misaria.mukip.algebra.big_decimal_math.decimalScale
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.components.guesser.Guesser
import com.misaria.mukip.components.mapper.task.PauseFlag
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.solver.algorithm.NormalFunctions
import com.misaria.mukip.misc.ThermoDescriptor
import com.misaria.mukip.misc.input_pattern.AlgebraExpressionPattern
import com.misaria.mukip.misc.input_pattern.BigDecimalPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.EnumClassPattern
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.species.FLUID

import java.math.BigDecimal
import java.math.BigInteger

abstract class Solver(val model: KineticModel, val par: UninitializedClass<*>) {
    /**
     * Unscaled value 1 at scale decimalScale, so a scale of 5 gives 0.00001.
     */
    val minValue = BigDecimal(BigInteger.ONE, decimalScale)
    var errorThreshold: BigDecimal = par.readValue("error_threshold") as BigDecimal
    /**
     * Equals 10 to the power of minus convergencePrecision.
     */
    var tolerance: BigDecimal = BigDecimal(BigInteger.ONE, convergencePrecision)
    var norm: (BDVector, BDVector) -> BigDecimal = (par.readValue("norm") as NormalFunctions).function
    /**
     * Computed once from the initial tolerance, so reassigning tolerance later does not change it.
     */
    val minValidValue = tolerance + tolerance

    val expressionDictionary = mutableMapOf<String, AlgebraExpr>()
    val constantExpressionDictionary = mutableMapOf<String, AlgebraExpr>()
    /**
     * Null values mark keys to delete from the dictionary.
     */
    val customExpressions = par.readValue("expressions") as Map<String, AlgebraExpr?>
    val globalConstant = mutableMapOf<String, Number>()
    // The expression each global constant was folded from, in folding order
    val globalConstantExpressions = mutableMapOf<String, AlgebraExpr>()
    /**
     * Both stay null until constantsAnalyze runs, and non-soft buildPointConstants dereferences
     * them with !!.
     */
    var pointConstants: List<String>? = null
    var pointConstantCompiled: ExpressionCompiler<BDVector>? = null

    lateinit var varList: List<String>
    /**
     * Reading this before varList is assigned throws, and after the first read the size is fixed.
     */
    val varSize by lazy { varList.size }

    init {
        buildReactionExpressions()
        buildSpeciesExpressions()
        // Deferred so scaler and custom entries are already in the dictionary when constants are
        // analysed; custom runs after the scaler so user entries replace scaler ones.
        model.lateInitialFunctions.add {
            model.scaler.buildScalerExpressions()
            buildCustomExpressions()
            constantsAnalyze()
        }
    }

    protected open fun buildReactionExpressions() {
        for ((_, r) in model.reactions) {
            r.buildExpressionDictionary(expressionDictionary)
        }
    }

    protected open fun buildSpeciesExpressions() {
        for (sp in model.species[FLUID]) {
            expressionDictionary[sp.id] = sp.concentration
        }
        for ((_, sp) in model.species) {
            for ((attr, value) in sp.attributes) {
                // Keys take the form attribute[species], using the species' string form.
                expressionDictionary["$attr[$sp]"] = ExprConst(value.toDouble())
            }
            for ((attr, value) in sp.expressions) {
                expressionDictionary["$attr[$sp]"] = value
            }
        }
    }

    protected open fun buildCustomExpressions() {
        for ((k, v) in customExpressions) {
            if (v == null) expressionDictionary.remove(k)
            else expressionDictionary[k] = v
        }
    }

    // Repeatedly moves expressions whose variables are all known constants out of the dictionary
    protected open fun constantsAnalyze() {
        // Fixed-point loop: the first round takes expressions with no variables, and each later
        // round takes those using only names already found. For a=2, b=a*3, c=b+x the rounds pick
        // {a}, then {b}, then stop, so c stays.
        val constantNames = mutableSetOf<String>()
        val varsMap = expressionDictionary.mapValues { it.value.variables }.toMutableMap()
        while (true) {
            val constVars = varsMap.filterValues { constantNames.containsAll(it) }.keys
            if (constVars.isEmpty()) break
            constantNames.addAll(constVars)
            constVars.forEach { varsMap.remove(it) }
        }
        // The set keeps insertion order, so each constant is evaluated after the constants it
        // uses.
        for (c in constantNames) {
            val o = expressionDictionary.remove(c)!!
            globalConstantExpressions[c] = o
            globalConstant[c] = o.arithmetic(globalConstant, expressionDictionary)
        }
        // Fixed parameters and descriptor names are known only per point, so expressions that
        // reach them become point constants and are not folded globally.
        constantNames.addAll(model.fixedPars.values.keys)
        model.mapper.descriptors.forEach {
            if (it.descriptor is ThermoDescriptor) constantNames.add(it.descriptor.symbol)
            constantNames.add(it.descriptor.descriptor)
        }
        while (true) {
            val constVars = varsMap.filterValues { constantNames.containsAll(it) }.keys
            if (constVars.isEmpty()) break
            constantNames.addAll(constVars)
            constVars.forEach {
                varsMap.remove(it)
                val o = expressionDictionary.remove(it)!!
                constantExpressionDictionary[it] = o
            }
        }
        pointConstants = constantExpressionDictionary.keys.toList()
        // pointConstants and the compiled values both come from the same map, so their orders
        // match, which the zip in buildPointConstants relies on.
        pointConstantCompiled = ExpressionCompiler(constantExpressionDictionary.values, {
            it.mapBDV { n -> nToBigDecimal(n) }
        }, constantExpressionDictionary)
    }

    abstract fun getVector(p: PointInfo): BDVector?
    abstract fun setVector(p: PointInfo, value: BDVector?)
    abstract fun validPointValue(p: PointInfo): Boolean
    abstract fun solveWithInitialValue(
        p: PointInfo,
        initialValue: BDVector,
        source: PointInfo? = null,
        pf: PauseFlag? = null,
        check: (() -> Unit)? = null
    )

    abstract fun plotTypes(): List<String>
    /**
     * Starts from the point's constants converted to BigDecimal, then lets each modifier adjust
     * them.
     */
    open fun getPointValues(p: PointInfo): MutableMap<String, BigDecimal> {
        val vars = mutableMapOf<String, BigDecimal>()
        p.constants.forEach { (k, v) ->
            vars[k] = nToBigDecimal(v)
        }
        model.modifiers.forEach {
            it.editInitialValues(p, vars)
        }
        return vars
    }

    open fun getFinePointValues(p: PointInfo): MutableMap<String, BigDecimal> {
        val vars = getPointValues(p)
        // Pairs vector entries with varList by position; when no vector is stored, only the
        // constants remain.
        getVector(p)?.zip(varList)?.forEach { (v, k) ->
            vars[k] = v
        }
        model.modifiers.forEach {
            it.editFineValues(p, vars)
        }
        return vars
    }

    open fun solveWithInitialGuess(p: PointInfo, pf: PauseFlag? = null, check: (() -> Unit)? = null) {
        Guesser.tryInitialGuesses(model.guessers, p) { initialValue ->
            solveWithInitialValue(p, initialValue, pf = pf, check = check)
        }
    }

    open fun buildPointConstants(p: PointInfo, softBuild: Boolean = false) {
        // Soft building keeps values already on the point and evaluates missing ones one by one,
        // with subDict shared across them. Hard building overwrites parameters and runs the
        // compiled evaluator.
        globalConstant.forEach { (k, v) -> p.constants[k] = v }
        if (softBuild) {
            p.parameter.values.forEach { (k, v) ->
                if (!p.constants.containsKey(k)) p.constants[k] = (v as Number).toDouble()
            }
            val subDict = mutableMapOf<AlgebraExpr, Number>()
            constantExpressionDictionary.forEach { (k, expr) ->
                if (!p.constants.containsKey(k)) p.constants[k] = expr.arithmetic(p.constants, constantExpressionDictionary, subDict)
            }
        } else {
            p.parameter.values.forEach { (k, v) -> p.constants[k] = (v as Number).toDouble() }
            pointConstants!!.zip(pointConstantCompiled!!.execute(p.constants)).forEach { (k, v) ->
                p.constants[k] = v
            }
        }
    }

    fun updateGlobalConstant(key: String, value: String) {
        // An empty string removes the constant; any other text must parse as a BigDecimal or the
        // constructor throws.
        if (value.isEmpty()) updateGlobalConstant(key, null)
        else updateGlobalConstant(key, BigDecimal(value))
    }

    fun updateGlobalConstant(key: String, value: BigDecimal?) {
        if (value == null) globalConstant.remove(key)
        else globalConstant[key] = value
        // Global constants folded from a changed one are folded again; folding order puts each
        // after the constants it uses.
        val changed = mutableSetOf(key)
        // One pass is enough because folding order puts users after their inputs, and changed
        // grows as it goes. Changing a refolds b=a*3, then c=b+1, because b is now in changed.
        globalConstantExpressions.forEach { (k, o) ->
            if (k !in changed && o.variables.any { it in changed }) {
                globalConstant[k] = o.arithmetic(globalConstant, expressionDictionary)
                changed += k
            }
        }
        model.gridPoints().forEach {
            // buildPointConstants only writes constants that still exist, so a removed key would
            // otherwise stay on the point.
            if (value == null) it.constants.remove(key)
            buildPointConstants(it)
        }
    }

    companion object : ComponentInstance<Solver>(Solver::class.java) {
        /**
         * Declares the readable parameters: error_threshold defaults to 0.9 and must lie strictly
         * between 0 and 1, norm defaults to AbsoluteMaximum, and expressions defaults to an empty
         * map.
         */
        override val values: List<InputPattern<*>> = listOf(
            BigDecimalPattern(
                "error_threshold",
                true,
                BigDecimal("0.9"),
                { it > BigDecimal.ZERO && it < BigDecimal.ONE },
                "(0, 1)",
                unit = "s^-1",
            ),
            EnumClassPattern(
                "norm",
                true,
                NormalFunctions.AbsoluteMaximum,
                NormalFunctions::class.java
            ),
            TypedMapPattern(
                "expressions",
                true,
                mapOf(),
                AlgebraExpressionPattern("expression", true, null)
            )
        )
    }
}
