package com.misaria.mukip.point

import com.misaria.mukip.components.mapper.content

/**
 * Integer index of a point in the mapper's grid, one entry per descriptor; also used as a
 * direction, so entries may be negative. Compared by content, so it works as a map key.
 */
class GridPoint(index: IntArray) {
    // A copy, so the caller's array can change without moving a key.
    private val index = index.copyOf()

    constructor(size: Int, init: (Int) -> Int) : this(IntArray(size, init))

    companion object {
        // GridPoint(2, 5) is the point [2, 5]. A single int gives a one-entry point, not a size.
        operator fun invoke(vararg index: Int) = GridPoint(index)
    }

    val size: Int
        get() = index.size

    operator fun get(i: Int) = index[i]

    /**
     * Only this point's size is used. A shorter b throws, and extra entries of a longer b are
     * ignored.
     */
    operator fun plus(b: GridPoint) = GridPoint(size) { index[it] + b[it] }

    operator fun minus(b: GridPoint) = GridPoint(size) { index[it] - b[it] }

    override fun equals(other: Any?) = other is GridPoint && index.contentEquals(other.index)

    override fun hashCode() = index.contentHashCode()

    override fun toString() = index.content()
}
