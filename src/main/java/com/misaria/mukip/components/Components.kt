/*
 * Collects classes assignable to a base type, silently ignoring any that are not, and exposes them
 * as a list or a printable summary.
 */
package com.misaria.mukip.components

class Components<T>(
    val base: Class<T>
) {
    private val classes: MutableSet<Class<T>> = mutableSetOf()

    fun add(element: Class<*>) {
        if (!base.isAssignableFrom(element)) return

        classes.add(element as Class<T>)
    }

    fun getList() = classes.toList()

    override fun toString() = buildString {
        append("Components<${base.name}>:\n${classes.joinToString("\n"){"- ${it.name}"} }")
    }
}
