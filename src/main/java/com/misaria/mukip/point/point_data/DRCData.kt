/*
 * Holds a table of DRC values as point data, with a text view that lists the notable species for
 * each target and a flattened row-by-row copy.
 */
package com.misaria.mukip.point.point_data

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.modifier.SpeciesEnergyDRCModifier
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.species.Species
import kotlin.math.abs

class DRCData(
    drc: Array<DoubleArray> = arrayOf()
) : DoubleArrayArrayData(drc) {
    // For each target, lists species whose |DRC| exceeds 0.1, largest magnitude first.
    override fun show(p: PointInfo): String? {
        val lines = mutableListOf<String>()
        // Returns null, so nothing is shown, when the model carries no SpeciesEnergyDRCModifier.
        val modifier = (p.model as KineticModel).modifiers.filterIsInstance<SpeciesEnergyDRCModifier>().firstOrNull() ?: return null
        modifier.targetExpr.keys.forEachIndexed { i, f ->
            lines += ""
            lines += "DRC of $f:"
            // Rows index species and columns index targets, so value[j][i] is species j's DRC for
            // target i.
            modifier.targetSpecies.mapIndexed { j, s -> value[j][i] to s }
                .filter { (x, _) ->
                    abs(x) > 0.1
                }.sortedBy {
                    -abs(it.first)
                }.forEach { (x, s) ->
                    lines += "%s: %.2f".format(s, x)
                }
        }
        return lines.joinToString("\n")
    }

    val vector: DoubleArray
        get() {
            // The size comes from the first row, so the table must be non-empty and every row must
            // have that length.
            val d = DoubleArray(value.size * value[0].size)
            var index = 0
            value.forEach {
                it.forEach {
                    d[index] = it
                    index += 1
                }
            }
            return d
        }
}
