/*
 * Holds temperature, pressure and potential plus any named extra values. toString renders them
 * with units, values flattens them into one map keyed T, p, U and the extra names, and copy builds
 * an independent instance with the same entries.
 */
package com.misaria.mukip.misc

class ReactionParameter {
    private val extraValues = HashMap<String, Double>()

    var t: Double? = null
        set(value) {
            // Zero or negative temperatures are stored as 1e-10, and null clears the field.
            field = value?.coerceAtLeast(1e-10)
        }
    var p: Double? = null
    var u: Double? = null

    operator fun set(d: String, v: Double) {
        extraValues[d] = v
    }

    operator fun get(d: String): Double? {
        return extraValues[d]
    }

    override fun toString(): String {
        val lines = mutableListOf<String>()
        t?.let {
            lines.add("T = ${"%.3f".format(t)} K")
        }
        p?.let {
            lines.add("p = ${"%.3f".format(p)} bar")
        }
        u?.let {
            lines.add("U = ${"%.3f".format(u)} V")
        }
        // Extras come from a HashMap, so their line order is not fixed.
        for ((k, value) in extraValues.entries) {
            lines.add("$k = ${"%.2f".format(value)}")
        }
        return lines.joinToString("\n")
    }

    val values: Map<String, Double> get() {
        val out = mutableMapOf<String, Double>()
        t?.let { out["T"] = it }
        p?.let { out["p"] = it }
        u?.let { out["U"] = it }
        // Extras are written after T, p and U, so an extra named "T" replaces the temperature
        // entry in this map.
        for ((k, value) in extraValues.entries) {
            out[k] = value
        }
        return out
    }

    fun copy(): ReactionParameter {
        val parameter = ReactionParameter()
        // Assigning through the setter re-applies the floor, which leaves an already stored value
        // unchanged.
        parameter.t = t
        parameter.p = p
        parameter.u = u
        for (entry in extraValues.entries) {
            parameter.set(entry.key, entry.value)
        }
        return parameter
    }
}
