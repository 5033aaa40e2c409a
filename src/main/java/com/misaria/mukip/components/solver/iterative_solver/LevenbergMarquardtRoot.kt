/*
 * Searches for a root of f, starting from the constrained c0, and passes each accepted point and
 * its norm to action until action returns true. Each pass takes either a Newton step with a line
 * search over stepList or a damped Levenberg-Marquardt step, depending on newton. The work is done
 * in double precision with Jama matrices at first. A solve that throws switches useDouble off, and
 * the same step is redone in BigDecimal. The newton and useDouble flags are public and read on
 * every pass, and lambda keeps its value across calls to iterate until resetLambda runs.
 */
package com.misaria.mukip.components.solver.iterative_solver

import Jama.Matrix
import com.misaria.mukip.algebra.big_algebra.BDMatrix
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.algebra.big_decimal_math.isZero
import com.misaria.mukip.components.mapper.task.PauseFlag
import com.misaria.mukip.components.model.logger
import java.math.BigDecimal
import java.math.RoundingMode

class LevenbergMarquardtRoot(
    val f: (BDVector) -> BDVector,
    val norm: (BDVector, BDVector) -> BigDecimal,
    val jacobian: (BDVector) -> BDMatrix,
    val jacobianDouble: (BDVector) -> Matrix,
    val constraint: ((BDVector) -> BDVector),
    val c0: BDVector,
    val initTest : Boolean = true,
    val lambdaInit: BigDecimal = 1.toBigDecimal(),
    val lambdaFactorUp: BigDecimal = 10.toBigDecimal(),
    val lambdaFactorDown: BigDecimal = 0.1.toBigDecimal(),
    val minLambda: BigDecimal = "1e-20".toBigDecimal(),
    val maxLambda: BigDecimal = "1e20".toBigDecimal(),
    val pauseFlag: PauseFlag?,
) : IterativeSolver() {
    var newton = true
    var useDouble = true

    var lambda:BigDecimal=lambdaInit

    init{
        resetLambda()
    }

    fun resetLambda() {
        // Clamps the starting damping into [minLambda, maxLambda]; with the defaults, a lambdaInit
        // of 1e30 becomes 1e20.
        lambda=lambdaInit.max(minLambda).min(maxLambda)
    }

    override fun iterate(action: (BDVector, BigDecimal) -> Boolean) {
        var x = constraint(c0)
        var fx = f(x)
        var fxNorm = norm(x, fx)
        // When initTest is set, the start point is reported first, so a start that already
        // satisfies action returns before any Jacobian is built.
        if(initTest && action(x, fxNorm)) return
        while (true) {
            if(useDouble) {
                val j = jacobianDouble(x)
                // Builds -f(x) as a column so that solving J s = -f(x) gives the Newton step.
                val fxD = Matrix(fx.size(), 1).apply { fx.forEachIndexed { i, bigDecimal -> set(i, 0, -bigDecimal.toDouble()) } }
                if (newton) {
                    val s = try {
                        (j.solve(fxD))
                    } catch (e: RuntimeException) {
                        this.useDouble = false
                        // The loop restarts at the same x with useDouble false, so this step is
                        // recomputed in BigDecimal; nothing turns double mode back on.
                        continue
                    }
                    var success = false
                    var minX = BDVector(0)
                    // The huge starting minimum makes the first trial the fallback candidate.
                    var minNorm = BigDecimal(1e99)
                    // Step fractions are tried in stepList order, and the first trial whose norm
                    // is not worse is accepted. If none qualifies, the trial with the smallest
                    // norm is taken even though it is worse, so each Newton pass always moves.
                    for (l in stepList) {
                        // Each double goes through toString so BigDecimal receives its short
                        // decimal form rather than its exact binary expansion.
                        var x1 = BDVector(x.size()) { x[it] + BigDecimal(s[it, 0].toString()) * l }
                        x1 = constraint(x1)
                        fx = f(x1)

                        val newNorm = norm(x1, fx)
                        if (newNorm < minNorm) {
                            minNorm = newNorm
                            minX = x1
                        }
                        if (newNorm <= fxNorm) {
                            fxNorm = newNorm
                            x = x1
                            success = true
                            break
                        }
                    }
                    if (!success) {
                        x = minX
                        // fx still holds the last trial's value, so it is recomputed for the
                        // chosen point.
                        fx = f(x)
                        fxNorm = minNorm
                    }
                    logger?.fine("[#${Thread.currentThread().name}] try newton $fxNorm")
                    if (action(x, fxNorm)) {
                        return
                    }
                } else {
                    val jT = j.transpose()
                    // Forms JᵀJ + λI. A large λ gives a short step close to the negative gradient,
                    // and a small λ gives a step close to Gauss-Newton.
                    val hDamped = jT * j
                    val lD = lambda.toDouble()

                    for (i in 0 until j.columnDimension)
                        hDamped[i, i] += lD
                    val delta = try {
                        hDamped.solve(jT * fxD)
                    } catch (e: RuntimeException) {
                        this.useDouble = false
                        continue
                    }

                    val x1 = constraint(BDVector(x.size()) { x[it] + BigDecimal(delta[it, 0].toString()) })
                    val f1 = f(x1)
                    val f1Norm = norm(x1, f1)

                    val hd = hDamped * delta
                    // Predicted reduction is ½·δᵀ(JᵀJ+λI)δ.
                    val predictedReduction = (0 until delta.rowDimension).sumOf { delta[it, 0] * hd[it, 0] } / 2
                    // Actual reduction in half the squared norm; for example, norms 2 then 1 give
                    // (4−1)/2 = 1.5.
                    val actualReduction = (fxNorm.pow(2) - f1Norm.pow(2)).divide(BigDecimal(2))
                    // A zero prediction yields rho 0, which forces the step to be rejected.
                    val rho =
                        if (predictedReduction != 0.0) actualReduction.divide(BigDecimal(predictedReduction.toString()), RoundingMode.HALF_EVEN) else BigDecimal.ZERO
                    // A step is accepted only if it lowers the norm and its gain ratio exceeds
                    // 1e-4. After acceptance, lambda shrinks by lambdaFactorDown but not below
                    // minLambda; with the defaults, 1 becomes 0.1.
                    if (f1Norm < fxNorm && rho > 0.0001.toBigDecimal()) {
                        x = x1
                        fx = f1
                        fxNorm = f1Norm
                        lambda = (lambda * lambdaFactorDown).max(minLambda)
                        logger?.fine("[#${Thread.currentThread().name}] try lm succeeded $fxNorm")
                        if (action(
                                x,
                                fxNorm
                            )
                        ) return
                    } else {
                        logger?.fine("[#${Thread.currentThread().name}] try lm failed")
                        // On rejection x stays put and the damping grows. With the defaults,
                        // starting from 1, the 21st consecutive failure gives 1e21 > 1e20 and ends
                        // the search.
                        lambda *= lambdaFactorUp
                        // Leaving here returns from iterate without another call to action, so the
                        // last reported point stands as the result.
                        if (lambda > maxLambda) break
                    }
                }
            } else {
                val j = jacobian(x)
                if (newton) {
                    // BigDecimal path: the same Newton solve, passing pauseFlag through to the
                    // solver.
                    val s = j.solve(-fx, pauseFlag = pauseFlag)
                    var success = false
                    var minX = BDVector(0)
                    var minNorm = BigDecimal(1e99)
                    for (l in stepList) {
                        var x1 = x + s * l
                        x1 = constraint(x1)
                        fx = f(x1)

                        val newNorm = norm(x1, fx)
                        if (newNorm < minNorm) {
                            minNorm = newNorm
                            minX = x1
                        }
                        if (newNorm <= fxNorm) {
                            fxNorm = newNorm
                            x = x1
                            success = true
                            break
                        }
                    }
                    if (!success) {
                        x = minX
                        fx = f(x)
                        fxNorm = minNorm
                    }
                    logger?.fine("[#${Thread.currentThread().name}] try newton $fxNorm")
                    if (action(x, fxNorm)) {
                        return
                    }
                } else {
                    val jT = j.transpose()

                    val hDamped = jT * j
                    for (i in 0 until j.rows)
                        hDamped[i, i] += lambda
                    // Solves (JᵀJ+λI)δ = −Jᵀf for the damped step.
                    val delta = hDamped.solve((jT * fx).unaryMinus(), pauseFlag = pauseFlag)
                    val x1 = constraint(x + delta)
                    val f1 = f(x1)
                    val f1Norm = norm(x1, f1)

                    // Same predicted reduction as the double path, ½·δᵀ(JᵀJ+λI)δ, rounded
                    // half-even.
                    val predictedReduction = (delta * (hDamped * delta)).divide(BigDecimal(2), RoundingMode.HALF_EVEN)
                    val actualReduction = (fxNorm.pow(2) - f1Norm.pow(2)).divide(BigDecimal(2))
                    // gain ratio: actual vs. predicted reduction
                    val rho =
                        if (!predictedReduction.isZero()) actualReduction.divide(predictedReduction, RoundingMode.HALF_EVEN) else BigDecimal.ZERO
                    if (f1Norm < fxNorm && rho > 0.0001.toBigDecimal()) {
                        x = x1
                        fx = f1
                        fxNorm = f1Norm
                        lambda = (lambda * lambdaFactorDown).max(minLambda)
                        logger?.fine("[#${Thread.currentThread().name}] try lm succeeded $fxNorm")
                        if (action(
                                x,
                                fxNorm
                            )
                        ) return
                    } else {
                        logger?.fine("[#${Thread.currentThread().name}] try lm failed")
                        lambda *= lambdaFactorUp
                        if (lambda > maxLambda) break
                    }
                }
            }
        }
    }

}
