/*
 * Holds a BDVector as point data, passing its stream format to the shared readBDVector and
 * writeBDVector extensions so both directions use one layout.
 */
package com.misaria.mukip.point.point_data

import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.readBDVector
import com.misaria.mukip.writeBDVector
import java.io.DataInputStream
import java.io.DataOutputStream

open class BDVectorData(
    var value: BDVector = BDVector(0)
) : PointData() {
    override fun readData(dis: DataInputStream) {
        value = dis.readBDVector()
    }

    override fun writeData(dos: DataOutputStream) {
        dos.writeBDVector(value)
    }
}
