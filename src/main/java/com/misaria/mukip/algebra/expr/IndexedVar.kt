/*
 * A leaf expression that stands for a slot in a positional value list instead of a named variable.
 * quickArithmetic reads the value at its index. derivative gives zero, while simplify, substitute
 * and substituteNodes return the node itself. arithmetic, which takes named values, always throws.
 * Equality and hash depend only on index.
 */
package com.misaria.mukip.algebra.expr

internal class IndexedVar(val index: Int) : AlgebraExpr() {
    override fun derivative(varName: String, sub: Map<String,AlgebraExpr>): ExprConst {
        return ExprConst.EZERO
    }

    override fun simplify(): IndexedVar { return this }
    override fun arithmetic(values: Map<String, Number>, sub: Map<String, AlgebraExpr>?, subDict: MutableMap<AlgebraExpr, Number>?): Nothing {
        throw Exception()
    }

    /**
     * Throws IndexOutOfBoundsException when index is negative or not below the list size, e.g.
     * index 2 with [5, 7].
     */
    override fun quickArithmetic(valueList: List<Number>): Number {
        return valueList[index]
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): IndexedVar {
        return this
    }

    override val variables: Set<String>
        get() = setOf()

    override fun simpleSolve(a: Number): Number {
        return a
    }

    override fun equals(other: Any?): Boolean {
        return other is IndexedVar && other.index == index
    }

    override fun hashCode(): Int {
        return index
    }

    override val childNodes: List<AlgebraExpr>
        get() = listOf()

    override fun substituteNodes (nodes: List<AlgebraExpr>): IndexedVar {
        return this
    }

    override fun toString(): String {
        return "{$index}"
    }
}
