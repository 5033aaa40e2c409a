/*
 * findPathNN's result: the junction, every species' path by name, and the products' subset.
 */
package com.misaria.mukip

import java.awt.Point

data class MultiConnection(
    val junction: Point,
    val inPaths: Map<String, Path>,
    val outPaths: Map<String, Path>,
)
