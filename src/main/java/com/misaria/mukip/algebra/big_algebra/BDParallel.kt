/*
 * Copies a square BDMatrix into a P×P grid of blocks and factorises them in place by block LU
 * without pivoting, using a fixed thread pool. At each diagonal step the diagonal block is
 * factorised alone, then the blocks right of and below it are updated in parallel, then every
 * trailing block is updated. Each phase waits on all its futures before the next starts, since it
 * reads blocks the earlier phase writes. Each block then holds a unit lower factor below its
 * diagonal and the upper factor on and above it.
 */
package com.misaria.mukip.algebra.big_algebra

import com.misaria.mukip.algebra.big_decimal_math.div
import com.misaria.mukip.algebra.big_decimal_math.isZero
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.components.mapper.task.PauseFlag
import java.math.BigDecimal
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt

fun parallelBlockILU(a: Array<Array<BDMatrix>>, numThreads: Int, pf: PauseFlag?) {
    val n = a.size // Number of block rows/cols
    val executor = Executors.newFixedThreadPool(numThreads)

    try {
        for (i in 0 until n) {
            pf?.checkTerminate()
            ILUFactorize(a[i][i])

            pf?.checkTerminate()
            val colFutures = mutableListOf<java.util.concurrent.Future<*>>()
            val rowFutures = mutableListOf<java.util.concurrent.Future<*>>()

            // Column updates
            for (j in i + 1 until n) {
                // These tasks and the row tasks each write a different block and only read
                // a[i][i], which is already final, so they can run together.
                colFutures.add(executor.submit { colUpdate(a[j][i], a[i][i]) })
            }
            // Row updates
            for (j in i + 1 until n) {
                rowFutures.add(executor.submit { rowUpdate(a[i][j], a[i][i]) })
            }
            (colFutures + rowFutures).forEach { it.get() }

            // Trailing block updates
            val updateFutures = mutableListOf<java.util.concurrent.Future<*>>()
            for (j in i + 1 until n) {
                for (k in i + 1 until n) {
                    // Each a[j][k] reads a[j][i] and a[i][k], so this phase must wait for the
                    // column and row updates above.
                    updateFutures.add(executor.submit { blockUpdate(a[j][k], a[j][i], a[i][k]) })
                }
            }
            // This wait keeps step i+1 from factorising a diagonal block before its last trailing
            // update has landed.
            updateFutures.forEach { it.get() }
        }
    } finally {
        // shutdown lets queued tasks end; a zero pivot thrown inside a task reaches the caller
        // through get() as an ExecutionException.
        executor.shutdown()
    }
}

fun ILUFactorize(block: BDMatrix) {
    val n = block.rows
    require(n == block.columns) { "com.misaria.mukip.algebra.big_algebra.ILUFactorize: block must be square." }

    // For example, [[2,4],[1,5]] stores the multiplier 0.5 at [1,0] and sets [1,1] to 5 − 0.5·4 =
    // 3, with the unit diagonal of L left implicit.
    for (k in 0 until n) {
        val pivot = block[k, k]
        if (pivot.isZero()) {
            throw IllegalArgumentException("Zero pivot at $k")
        }

        for (i in k+1 until n) {
            block[i, k] /= pivot
        }

        for (i in k+1 until n) {
            val lik = block[i, k]
            if (lik.isZero()) continue

            for (j in k+1 until n) {
                block[i, j] -= lik * block[k, j]
            }
        }
    }
}

/**
 * Overwrites Aik with Aik·U⁻¹ by solving X·U = Aik column by column. It reads only the diagonal
 * and upper part of the factorised Ukk.
 */
fun colUpdate(Aik: BDMatrix, Ukk: BDMatrix) {
    require(Ukk.rows == Ukk.columns && Aik.columns == Ukk.rows)
    val bs = Ukk.rows

    for (j in 0 until bs) {
        val ujj = Ukk[j,j]
        if (ujj.isZero()) {
            throw IllegalArgumentException("Zero diagonal in Ukk at $j")
        }
        for (i in 0 until Aik.rows) {
            if (!Aik[i,j].isZero()) {
                Aik[i,j] /= ujj
            }
            val lik = Aik[i,j]
            if (lik.isZero()) continue

            for (k in j+1 until bs) {
                if (!Ukk[j,k].isZero()) {
                    Aik[i,k] -= lik * Ukk[j,k]
                }
            }
        }
    }
}

/**
 * Overwrites Akj with L⁻¹·Akj by forward elimination with the unit lower part of Lkk. It never
 * reads Lkk's diagonal or upper part.
 */
fun rowUpdate(Akj: BDMatrix, Lkk: BDMatrix) {
    require(Lkk.rows == Lkk.columns && Akj.rows == Lkk.rows)
    val bs = Lkk.rows

    for (j in 0 until bs) {
        for (i in j+1 until bs) {
            val lij = Lkk[i,j]
            if (lij.isZero()) continue

            for (k in 0 until Akj.columns) {
                if (!Akj[j,k].isZero()) {
                    Akj[i,k] -= lij * Akj[j,k]
                }
            }
        }
    }
}

/**
 * Applies Aij −= Aik·Akj, skipping zero factors.
 */
fun blockUpdate(Aij: BDMatrix, Aik: BDMatrix, Akj: BDMatrix) {
    if (Aik.columns != Akj.rows) {
        throw IllegalArgumentException("Inner dimensions must match.")
    }
    val m = Aij.rows
    val n = Aij.columns
    val t = Aik.columns

    for (i in 0 until m) {
        for (k in 0 until t) {
            val aik = Aik[i,k]
            if (aik.isZero()) continue
            for (j in 0 until n) {
                if (!Akj[k,j].isZero()) {
                    Aij[i,j] -= Aik[i,k] * Akj[k,j]
                }
            }
        }
    }
}

internal fun lSolveBlock(luBlock: BDMatrix, b: BDVector): BDVector {
    val m = b.size
    val y = b.clone()

    // This does not divide by the diagonal, because L's unit diagonal is implicit.
    for (i in 0 until m) {
        var sum = BigDecimal.ZERO
        for (j in 0 until i) {
            sum += luBlock[i, j] * y[j]
        }
        y[i] -= sum
    }
    return y
}

internal fun uSolveBlock(luBlock: BDMatrix, y: BDVector): BDVector {
    val m = y.size
    val x = y.clone()

    for (ii in m-1 downTo 0) {
        var sum = BigDecimal.ZERO
        for (j in ii+1 until m) {
            sum += luBlock[ii, j] * x[j]
        }
        // Back substitution divides by the stored U diagonal.
        x[ii] = (x[ii] - sum) / luBlock[ii, ii]
    }
    return x
}

internal fun matVec(block: BDMatrix, vec: BDVector): BDVector {
    require(block.columns == vec.size) { "" }
    val r = BDVector(block.rows)
    for (i in 0 until block.rows) {
        var sum = BigDecimal.ZERO
        for (j in 0 until block.columns) {
            sum += block[i,j] * vec[j]
        }
        r[i] = sum
    }
    return r
}

fun BDMatrix.computeBlockILU(numThreads: Int, pf: PauseFlag? = null): BlockDecomp {
    require(this.rows == this.columns)
    val n = this.rows

    // For example, 8 threads and n = 10 give P = 3 and blockSize = 4, so the last block row and
    // column are 2 wide. Blocks can also be 0×0: n = 2 with 16 threads gives P = 4 and blockSize =
    // 1, and block 2 has range 2..1.
    val P = ceil(sqrt(numThreads.toDouble())).toInt()
    val blockSize = ceil(n.toDouble() / P).toInt()

    val blocks = Array(P) { i ->
        Array(P) { j ->
            val rowRange = i*blockSize .. min(n, (i+1)*blockSize)-1
            val colRange = j*blockSize .. min(n, (j+1)*blockSize)-1
            getSubMatrix(rowRange, colRange)
        }
    }

    parallelBlockILU(blocks, numThreads, pf)

    // getSubMatrix copies, so the factors live in the blocks and this matrix is left unchanged.
    return BlockDecomp(blocks, P, blockSize, n)
}
