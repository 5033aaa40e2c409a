/*
 * A* queue entry for findPath11, ordered by cost plus heuristic, holding the step that reached it
 * and its full path.
 */
package com.misaria.mukip

import java.awt.Point

data class PathNode(
    val point: Point,
    val cost: Double, // 已用步数 + 转弯惩罚
    val heuristic: Double, // 估计到终点的距离
    val fromDirection: Direction?, // 用于计算转弯惩罚
    val path: Path
) : Comparable<PathNode> {
    override fun compareTo(other: PathNode) =
            (cost + heuristic).compareTo(other.cost + other.heuristic)
}
