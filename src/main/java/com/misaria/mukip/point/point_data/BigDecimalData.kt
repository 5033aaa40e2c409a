/*
 * Holds one BigDecimal as point data, zero by default, read and written through the shared
 * BigDecimal stream extensions so the two directions match.
 */
package com.misaria.mukip.point.point_data

import com.misaria.mukip.readBigDecimal
import com.misaria.mukip.writeBigDecimal
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigDecimal

open class BigDecimalData(
    var value: BigDecimal = BigDecimal.ZERO
) : PointData() {
    override fun readData(dis: DataInputStream) {
        value = dis.readBigDecimal()
    }

    override fun writeData(dos: DataOutputStream) {
        dos.writeBigDecimal(value)
    }
}
