package com.misaria.mukip.point

import com.misaria.mukip.components.mapper.content
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Point in the map given by its descriptor values, one per descriptor. Compared by content, so it
 * works as a map key.
 */
class MapPoint(values: DoubleArray) : Iterable<Double> {
    private val values = values.copyOf()

    constructor(size: Int, init: (Int) -> Double) : this(DoubleArray(size, init))

    companion object {
        /**
         * Reads what [write] wrote: the size, then the values.
         */
        fun read(dis: DataInputStream) = MapPoint(dis.readInt()) { dis.readDouble() }
    }

    val size: Int
        get() = values.size

    operator fun get(i: Int) = values[i]

    override fun iterator() = values.iterator()

    /**
     * The point halfway between this one and [other].
     */
    fun midPoint(other: MapPoint) = MapPoint(size) { (values[it] + other[it]) / 2 }

    fun write(dos: DataOutputStream) {
        dos.writeInt(values.size)
        values.forEach { dos.writeDouble(it) }
    }

    /**
     * Doubles compare by bits, so NaN equals NaN while 0.0 and -0.0 differ.
     */
    override fun equals(other: Any?) = other is MapPoint && values.contentEquals(other.values)

    override fun hashCode() = values.contentHashCode()

    override fun toString() = values.content()
}
