/*
 * Finds a root of a kinetic model's residue expressions with a Newton or Levenberg-Marquardt
 * iteration. After the model's variable list is known, it differentiates every residue by every
 * variable on parallel workers to build a symbolic Jacobian. It then compiles the residues and the
 * Jacobian into evaluators, in BigDecimal and double form. solveWithInitialValue feeds closures
 * over one shared variable map into the root finder and watches the error for divergence,
 * switching precision or method when it diverges. Model modifiers can adjust the error and are
 * told whether the solve succeeded. Subclasses supply the constraint mapping and how a solution is
 * written back.
 */
package com.misaria.mukip.components.solver

import Jama.Matrix
import com.misaria.mukip.mapBDV
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.algebra.ExpressionCompiler
import com.misaria.mukip.algebra.big_algebra.BDErrorQueue
import com.misaria.mukip.algebra.big_algebra.BDMatrix
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.components.mapper.task.MultiThreadTask
import com.misaria.mukip.components.mapper.task.PauseFlag
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.components.solver.iterative_solver.LevenbergMarquardtRoot
import com.misaria.mukip.exception.MKMRunTimeException
import com.misaria.mukip.misc.input_pattern.BooleanPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.PointInfo
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

abstract class NewtonSolver(
    model: KineticModel,
    par: UninitializedClass<*>,
) : Solver(model, par) {
    /**
     * These three flags are read from the boolean inputs declared in the companion object.
     */
    val useDouble: Boolean = par.readValue("use_double")
    val useLM: Boolean = par.readValue("use_lm")
    val mixedLM: Boolean = par.readValue("mixed_lm")

    /**
     * compile reads residues, so residues must be set before the late-initialisation hook runs.
     */
    lateinit var residues: List<AlgebraExpr>
    /**
     * An n×n matrix, where n is the size of varList. Cells start as ExprConst.EZERO, and compile
     * overwrites only those whose derivative is non-zero.
     */
    lateinit var jacobi: List<MutableList<AlgebraExpr>>
    /**
     * These stay null until compile runs, and the jacobian closures dereference them with !!.
     */
    var compiledD: ExpressionCompiler<BDVector>? = null
    var compiledJ: ExpressionCompiler<BDMatrix>? = null
    var compiledJD: ExpressionCompiler<Matrix>? = null

    /**
     * Writes the current vector into vars by variable name, then evaluates each residue directly
     * with arithmetic rather than through compiledD.
     */
    open val fx: (BDVector, MutableMap<String, BigDecimal>) -> BDVector = { c, vars ->
        val dict = mutableMapOf<AlgebraExpr, Number>()
        updateVariables(c,vars,dict)
        residues.mapBDV { nToBigDecimal(it.arithmetic(vars, expressionDictionary, dict)) }
    }

    open val jacobian: (BDVector, MutableMap<String, BigDecimal>) -> BDMatrix = { c, vars ->
        val dict = mutableMapOf<AlgebraExpr, Number>()
        updateVariables(c,vars,dict)
        compiledJ!!.execute(vars)
    }

    /**
     * Gives the same Jacobian as a Jama double matrix, which the root finder uses while in double
     * mode.
     */
    open val jacobianDouble: (BDVector, MutableMap<String, BigDecimal>) -> Matrix = { c, vars ->
        val dict = mutableMapOf<AlgebraExpr, Number>()
        updateVariables(c,vars,dict)
        compiledJD!!.execute(vars)
    }


    init {
        model.apply {
            // Deferred to the model's late-initialisation list so that varList is filled in;
            // jacobi is rebuilt with zeros each time the hook runs.
            lateInitialFunctions.add {
                jacobi = List(varList.size) { MutableList<AlgebraExpr>(varList.size) { ExprConst.EZERO } }
                compile(varList)
            }

        }
    }

    protected fun compile(varList: List<String>) {
        // One worker per available processor.
        val threadNumber = Runtime.getRuntime().availableProcessors()

        // Parallel calculation of the Jacobian entries
        val size = varList.size * varList.size
        // Workers claim flat cell numbers through getAndIncrement, so each cell is computed by one
        // worker. With 3 variables, cell 5 gives row 5/3 = 1 and column 5%3 = 2, the derivative of
        // residue 1 by variable 2.
        val index = AtomicInteger(0)
        val countFinished = AtomicInteger(0)
        model.pi.progress.transfer(1,0)
        val hasPendingChange = AtomicBoolean(false)
        val workers = MutableList(threadNumber){Runnable {
            while (true){
                val now = index.getAndIncrement()
                if (now >= size)
                    break
                val row = now / varList.size
                val column = now % varList.size
                val thisDeriv = residues[row].derivative(varList[column], expressionDictionary).simplify()
                // Zero derivatives leave the EZERO placeholder in place. Each worker writes to a
                // cell no other worker claims.
                if (thisDeriv.isNotZero())
                    jacobi[row][column] = thisDeriv
                countFinished.incrementAndGet()
                hasPendingChange.set(true)
            }
        }}

        // The monitor reports countFinished out of size, and the final action marks progress
        // complete.
        val task = MultiThreadTask(
            workers,

            finalAction = { model.pi.progress.transfer(size, size) },
            monitorAction = { model.pi.progress.transfer(size, countFinished.get()) }, hasPendingChange = hasPendingChange
        )
        task.start()

        compiledD = ExpressionCompiler(residues, {BDVector(residues.size) {i -> nToBigDecimal(it[i])}}, expressionDictionary)
        // flatten is row-major, so entry ii*n+ji is row ii, column ji, which is the same numbering
        // the workers used.
        compiledJ = ExpressionCompiler(jacobi.flatten(), {
            BDMatrix(Array(jacobi.size){
                ii -> Array(jacobi.size){
                    ji -> nToBigDecimal(it[ii*jacobi.size+ji])
                }
            })
        }, expressionDictionary)
        compiledJD = ExpressionCompiler(jacobi.flatten(), {
            val matrix = Matrix(jacobi.size, jacobi.size)
            for (i in 0 until jacobi.size){
                for (j in 0 until jacobi.size){
                    matrix.set(i, j,it[i*jacobi.size+j].toDouble())
                }
            }
            matrix
        }, expressionDictionary)
    }

    /**
     * Copies x into values position by position in varList order. If the sizes differ, it throws
     * after the shared prefix has already been written.
     */
    open fun updateVariables(x: BDVector, values: MutableMap<String, BigDecimal>, dict: MutableMap<AlgebraExpr, Number>) {
        val xIterator = x.iterator()
        val varIterator = varList.iterator()
        while (xIterator.hasNext() && varIterator.hasNext()) {
            val xx = xIterator.next()
            val v = varIterator.next()
            values[v] = xx
        }
        if (xIterator.hasNext() || varIterator.hasNext())
            throw Exception("Can not zip tho collections with different size!")
    }

    abstract fun setVariables(p: PointInfo, vector: BDVector, vars: Map<String, BigDecimal>)

    abstract fun constraintVector(x: BDVector): BDVector

    open fun checkVector(x: BDVector) {
        // Any component below minValidValue is rejected, and the message names the variable and
        // its value in six-digit scientific form.
        x.forEachIndexed { i: Int, c: BigDecimal ->
            if (c < minValidValue)
                throw MKMRunTimeException("Wrong solution! (${varList[i]} = ${"%.6e".format(c)})")
        }
    }

    override fun solveWithInitialValue(
        p: PointInfo,
        initialValue: BDVector,
        source: PointInfo?,
        pf: PauseFlag?,
        check: (() -> Unit)?
    ) {
        val thread = Thread.currentThread().name
        // Every closure below shares this one map, and each evaluation overwrites its variable
        // entries.
        val vars = getPointValues(p)
        val c0 = constraintVector(initialValue)
        val nrSolver = LevenbergMarquardtRoot(
            f = { x -> fx(x, vars) },
            norm = norm,
            jacobian = { x -> jacobian(x, vars) },
            jacobianDouble = { x -> jacobianDouble(x, vars) },
            constraint = { x -> constraintVector(x) },
            c0 = c0,
            pauseFlag = pf
        )
        nrSolver.useDouble = useDouble
        // Plain Newton steps are used unless use_lm is set.
        nrSolver.newton = !useLM
        // A false return from oldError.add is treated as divergence.
        val oldError = BDErrorQueue(8, errorThreshold, 5)
        var ans: BDVector? = null
        var errorInfo = "[#$thread] Null result!"
        // Only modifiers that return an iteration hook take part, and each hook may replace the
        // error in turn.
        val ims = model.modifiers.mapNotNull { it.onSolverStart(p, c0, vars,  source) }
        try {
            // Returning true stops with success; returning false asks for another step.
            nrSolver.iterate { x,e ->
                pf?.checkTerminate()
                check?.invoke()
                var error = e
                for (im in ims) {
                    im.onIteration(vars, x, error, oldError)?.let {
                        error = it
                    }
                }
                // Convergence is judged on the error after the hooks have changed it. A
                // checkVector failure throws and ends up in the catch below.
                if (error < tolerance) {
                    checkVector(x)
                    ans = x
                    return@iterate true
                } else if (!oldError.add(error)) {
                    // Diverging in double precision: retry with BigDecimal precision
                    if (!nrSolver.useDouble && !(mixedLM && nrSolver.newton))
                        throw MKMRunTimeException("[#$thread] Divergent results!")
                    // Divergence in double mode is retried once in BigDecimal mode with a cleared
                    // history; with mixed_lm, Newton steps diverging in BigDecimal mode hand over
                    // to Levenberg-Marquardt steps. A further divergence throws.
                    if (!nrSolver.useDouble) nrSolver.newton = false
                    nrSolver.useDouble = false
                    oldError.clear()
                }
                return@iterate false
            }
        } catch (e: Exception) {
            // Divergence, an invalid vector and pause termination all arrive here, and a null
            // message becomes an empty string.
            errorInfo = e.message ?: ""
        }
        // Modifiers are notified before the vector and the derived variables are stored on the
        // point.
        if (ans != null) {
            model.modifiers.forEach {
                it.onSolverFinish(p, vars, ans!!)
            }
            setVector(p, ans!!)
            setVariables(p, ans!!, vars)
            return
        }

        // If the iteration ended without setting ans and without throwing, the message stays "Null
        // result!".
        logger?.fine("[#$thread] Throws exception: $errorInfo")
        model.modifiers.forEach {
            it.onSolverFailed(p)
        }
        throw MKMRunTimeException(errorInfo)
    }

    /**
     * Extends the base solver inputs with the three booleans behind useDouble, useLM and mixedLM.
     */
    companion object : ComponentInstance<NewtonSolver>(NewtonSolver::class.java) {
        override val values: List<InputPattern<*>> = Solver.values.nAddMultiR(arrayOf(
            BooleanPattern("use_double", true, false),
            BooleanPattern("use_lm", true, false),
            BooleanPattern("mixed_lm", true, false)
        ))
    }

}
