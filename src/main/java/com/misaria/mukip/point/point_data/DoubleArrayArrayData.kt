/*
 * Holds an array of double arrays as point data, stored as the row count followed by each row in
 * the shared double-array format.
 */
package com.misaria.mukip.point.point_data

import com.misaria.mukip.readDoubleArray
import com.misaria.mukip.writeDoubleArray
import java.io.DataInputStream
import java.io.DataOutputStream

open class DoubleArrayArrayData(
    var value: Array<DoubleArray> = arrayOf()
) : PointData() {
    override fun readData(dis: DataInputStream) {
        value = Array(dis.readInt()) { dis.readDoubleArray() }
    }

    override fun writeData(dos: DataOutputStream) {
        dos.writeInt(value.size)
        value.forEach { dos.writeDoubleArray(it) }
    }
}
