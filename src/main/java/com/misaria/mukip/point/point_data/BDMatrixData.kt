/*
 * Holds a BDMatrix as point data, stored as row count, column count, then each BigDecimal element,
 * and flattens it into a BDVector.
 */
package com.misaria.mukip.point.point_data

import com.misaria.mukip.algebra.big_algebra.BDMatrix
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.readBigDecimal
import com.misaria.mukip.writeBigDecimal
import java.io.DataInputStream
import java.io.DataOutputStream

open class BDMatrixData(
    var value: BDMatrix = BDMatrix(0, 0),
) : PointData() {

    /**
     * Entry (i, j) takes vector[i * n + j]; with n = 3, entry (1, 2) takes vector[5].
     */
    constructor(m: Int, n: Int, vector: BDVector) : this(
        BDMatrix(m, n) { i, j -> vector[i * n + j] }
    )

    override fun readData(dis: DataInputStream) {
        // Kotlin evaluates arguments left to right, so rows are read before columns, the order in
        // which writeData emits them.
        value = BDMatrix(dis.readInt(), dis.readInt()) { _, _ -> dis.readBigDecimal() }
    }

    override fun writeData(dos: DataOutputStream) {
        dos.writeInt(value.rows)
        dos.writeInt(value.columns)
        value.forEach { it.forEach { dos.writeBigDecimal(it) } }
    }

    fun toVector(): BDVector {
        val v = BDVector(value.rows * value.columns)
        var i = 0
        value.forEach {
            it.forEach {
                v[i] = it
                i += 1
            }
        }
        return v
    }
}
