/*
 * Base for point values that write themselves to and read themselves from streams; show returns
 * null unless a subclass supplies text.
 */
package com.misaria.mukip.point.point_data

import com.misaria.mukip.point.PointInfo
import java.io.DataInputStream
import java.io.DataOutputStream

abstract class PointData {
    abstract fun writeData(dos: DataOutputStream)

    abstract fun readData(dis: DataInputStream)

    open fun show(p: PointInfo): String? = null
}
