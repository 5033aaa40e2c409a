/*
 * Holds an optional fixed value and optional lower and upper bounds for a number, and clamps
 * inputs to them. The companion parses short strings ("+", "-", "a:b", ":b", "a:" or a plain
 * number) into one. When min equals max, the constraint collapses to that fixed value.
 */
package com.misaria.mukip.misc

class Constraint(
    value: Double? = null,
    min: Double? = null,
    max: Double? = null,
) {
    var value: Double? = value
    var min: Double? = min
    var max: Double? = max
    /**
     * True when a value was given or both bounds are equal. It is set once at construction and
     * does not follow later changes to value.
     */
    val isConst: Boolean

    init {
        val min = this.min
        val max = this.max
        if (min != null && max != null) {
            if (min > max) {
                throw Exception("Min($min) is larger than max($max)!")
            }
        }

        if (min != null && max != null) {
            // Equal bounds such as "2:2" set value to 2.0, so clip always returns 2.0.
            if (min == max) {
                this.value = this.min
            }
        }
        isConst = this.value != null
    }

    fun clip(value: Double): Double {
        // A set value overrides the bounds: with value 3.0 and max 1.0, clip(5.0) returns 3.0.
        this.value?.let {
            return it
        }
        if (min != null && value < min!!) {
            return min!!
        }
        if (max != null && value > max!!) {
            return max!!
        }
        return value
    }

    companion object {
        fun stringToConstraint(s: String?): Constraint {
            return if (s == null) {
                Constraint()
            } else if (s == "+") {
                Constraint(min = 0.0)
            } else if (s == "-") {
                Constraint(max = 0.0)
            } else if (s.contains(':')) {
                // ":x" and "x:" leave an empty side, which is dropped so only one bound is set
                val pars = s.split(':').let { parts -> if (parts.size == 2) parts.filter { it.isNotEmpty() } else parts }
                if (pars.size == 2) {
                    Constraint(min = pars[0].toDouble(), max = pars[1].toDouble())
                } else if (pars.size == 1) {
                    if (s.startsWith(':')) {
                        Constraint(max = pars[0].toDouble())
                    } else {
                        Constraint(min = pars[0].toDouble())
                    }
                } else {
                    throw Exception("$s is not a valid format of constraint.")
                }
            } else {
                Constraint(value = s.toDouble())
            }
        }
    }
}
