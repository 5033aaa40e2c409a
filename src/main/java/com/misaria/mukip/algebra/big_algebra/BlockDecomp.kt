package com.misaria.mukip.algebra.big_algebra

import java.util.concurrent.Executors

/**
 * Holds a p×p grid of blocks with the LU factors of A stored in place: each block carries its L
 * part below and its U part above, and the diagonal blocks hold both.
 */
data class BlockDecomp(
    /* p×p 分块矩阵，对角块为 LU 单块 */
    val blocks: Array<Array<BDMatrix>>,
    val p: Int,
    val blockSize: Int,
    val n: Int
) {

    /* 解 Ax=b；多线程按块行回代 */
    fun solve(b: BDVector, numThreads: Int): BDVector {
        require(b.size() == n)

        /* ---- 1. 把 b 切成 p 块 ---- */
        val bBlocks = Array(p) { I ->
            val s = minOf(n, I * blockSize)
            val e = minOf(n, (I + 1) * blockSize)
            // The last block is shorter when n is not a multiple of blockSize, e.g. n=10,
            // blockSize=4 gives lengths 4, 4, 2; a block past n is empty (n=5, p=4: 2, 2, 1, 0).
            b.subVector(s, e)
        }

        /* 多线程环境 */
        val pool = Executors.newFixedThreadPool(numThreads)
        try {
            /* ---- 2. 向下回代 LY = b ---- */
            for (k in 0 until p) {
                /* 2.1 解对角块 L_kk y_k = b_k  (LU-单块) */
                bBlocks[k] = lSolveBlock(blocks[k][k], bBlocks[k])

                /* 2.2 并行更新下方块行 */
                (k + 1 until p).map { I ->
                    pool.submit {
                        // b_I ← b_I − L_{I,k} y_k
                        val prod = matVec(blocks[I][k], bBlocks[k])
                        // Each task writes only its own slot I, and every task is joined before
                        // step k+1 reads them, so the tasks never race.
                        bBlocks[I] = bBlocks[I].minus(prod)
                    }
                }.forEach { it.get() }
            }

            /* ---- 3. 向上回代 UX = y ---- */
            val xBlocks = arrayOfNulls<BDVector>(p)
            // Runs bottom-up because x_k needs every x_J with J>k to have been subtracted from y_k
            // first.
            for (k in p - 1 downTo 0) {
                /* 3.1 解对角块 U_kk x_k = y_k */
                xBlocks[k] = uSolveBlock(blocks[k][k], bBlocks[k])

                /* 3.2 并行更新上方块行： y_I ← y_I − U_{I,k} x_k */
                (0 until k).map { I ->
                    pool.submit {
                        val prod = matVec(blocks[I][k], xBlocks[k]!!)
                        bBlocks[I] = bBlocks[I].minus(prod)
                    }
                }.forEach { it.get() }
            }

            /* ---- 4. 拼回总向量 ---- */
            val x = BDVector(n)
            for (I in 0 until p) x.putSubVector(I * blockSize, xBlocks[I]!!)
            return x
        } finally {
            // Runs on every exit, including a failed get(), so the pool's threads are always
            // released.
            pool.shutdown()
        }
    }


    /* 把所有块合并为完整的大矩阵 */
    fun toMatrix(): BDMatrix {
        val m = BDMatrix(n, n)
        blocks.forEachIndexed { bi, bRow ->
            bRow.forEachIndexed { bj, block ->
                block.forEachIndexed { i, row ->
                    row.forEachIndexed { j, value ->
                        m[bi * blockSize + i, bj * blockSize + j] = value
                    }
                }
            }
        }
        return m
    }
}
