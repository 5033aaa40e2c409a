/*
 * Three conditions, each with a symbol, unit and lowercase descriptor; the symbols match the keys
 * that ReactionParameter.values uses.
 */
package com.misaria.mukip.misc

enum class ThermoDescriptor(val symbol: String, val unit: String): DescriptorType {
    Temperature("T", "K") {
        override val descriptor = "temperature"
    },
    Pressure("p", "bar") {
        override val descriptor = "pressure"
    },
    Potential("U", "V") {
        override val descriptor = "potential"
    },
}
