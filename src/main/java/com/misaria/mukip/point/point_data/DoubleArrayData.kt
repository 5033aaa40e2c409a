/*
 * Holds one DoubleArray as point data, empty by default, read and written through the shared
 * double-array stream extensions.
 */
package com.misaria.mukip.point.point_data

import com.misaria.mukip.readDoubleArray
import com.misaria.mukip.writeDoubleArray
import java.io.DataInputStream
import java.io.DataOutputStream

open class DoubleArrayData(
    var value: DoubleArray = doubleArrayOf()
) : PointData() {
    override fun readData(dis: DataInputStream) {
        value = dis.readDoubleArray()
    }

    override fun writeData(dos: DataOutputStream) {
        dos.writeDoubleArray(value)
    }
}
