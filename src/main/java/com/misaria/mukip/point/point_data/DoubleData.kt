/*
 * Holds one Double as point data, stored as the eight bytes DataOutputStream writes for it.
 */
package com.misaria.mukip.point.point_data

import java.io.DataInputStream
import java.io.DataOutputStream

open class DoubleData(
    var value: Double = 0.0
) : PointData() {
    override fun readData(dis: DataInputStream) {
        value = dis.readDouble()
    }

    override fun writeData(dos: DataOutputStream) {
        dos.writeDouble(value)
    }
}
