/*
 * Result of findPath1N: the junction cell, one branch per source, the trunk's far half and the
 * merge direction.
 */
package com.misaria.mukip

import java.awt.Point

data class ConnectionResult(
    val junction: Point,
    val inPaths: List<Path>,
    val outPath: Path,
    val direction: Point?
)
