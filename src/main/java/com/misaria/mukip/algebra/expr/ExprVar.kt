/*
 * Represents a named variable raised to a numeric power, a leaf of the expression tree. The
 * constructor normalises the power and rejects names containing '=', newline, tab, carriage return
 * or backslash. Derivative, arithmetic and substitute all consult a map from variable names to
 * expressions, so a variable can stand for another expression. Arithmetic caches such resolved
 * values in subDict.
 */
package com.misaria.mukip.algebra.expr

import com.misaria.mukip.algebra.number_math.div
import com.misaria.mukip.algebra.number_math.equalTo
import com.misaria.mukip.algebra.number_math.minus
import com.misaria.mukip.algebra.number_math.power
import com.misaria.mukip.algebra.number_math.simplify

class ExprVar : AlgebraExpr {

    val name: String
    val power: Number

    constructor(name: String, power: Number): super() {
        this.name = name
        // The power goes through the number simplify before it is stored. Equals and hashCode
        // compare this stored value.
        this.power = power.simplify()
        for (c in "=\n\t\r\\") {
            if (this.name.contains(c)) {
                throw Exception("Invalid character $c in variable name!")
            }
        }
    }

    constructor(name: String) : this(name, 1)

    override fun toString(): String {
        return if (this.power.equalTo(1)) { this.name } else { this.name + "^" + this.power }
    }

    override fun simplify() : AlgebraExpr {
        return if (this.simplified) {
            this
        } else if (this.power.equalTo(0)) {
            // x^0 becomes the constant one, and this node is not marked simplified on that path.
            ExprConst.EONE
        } else {
            this.setSimplified()
            this
        }
    }

    override fun derivative(varName: String, sub: Map<String, AlgebraExpr>): AlgebraExpr {
        return if (varName == this.name) {
            if (this.power.equalTo(1)) {
                ExprConst.EONE
            } else {
                // Power rule: x^3 gives 3 * x^2.
                ExprConst(this.power) * ExprVar(this.name, this.power - 1)
            }
        } else if (sub.keys.contains(this.name)) {
            if (this.power.equalTo(1)) {
                // A variable defined through sub is differentiated by the chain rule using its
                // defining expression. With power p, that derivative is multiplied by p *
                // name^(p-1), and the factor keeps the variable name unsubstituted.
                sub[this.name]!!.derivative(varName, sub)
            } else {
                sub[this.name]!!.derivative(varName, sub) *
                        ExprConst(this.power) *
                        ExprVar(this.name, this.power - 1)
            }
        } else {
            ExprConst.EZERO
        }
    }

    override fun arithmetic(
        values: Map<String, Number>,
        sub: Map<String, AlgebraExpr>?,
        subDict: MutableMap<AlgebraExpr, Number>?
    ): Number {
        // Lookup order is the subDict cache, then the direct values map, then the sub map.
        // Example: values {x: 2} with x^3 gives 2.power(3).
        return subDict?.get(this) ?: if (values.containsKey(this.name)) {
            if (this.power.equalTo(1)) {
                values[this.name]!!
            } else {
                values[this.name]!!.power(this.power)
            }
        } else if (sub != null && sub.containsKey(this.name)) {
            val value: Number = if (this.power.equalTo(1)) {
                sub[this.name]!!.arithmetic(values, sub)
            } else {
                sub[this.name]!!.arithmetic(values, sub).power(this.power)
            }
            subDict?.set(this, value)
            value
        } else {
            // A name found in neither map throws, with the name in the message.
            throw NullPointerException("Variable named \"" + this.name + "\" not found!")
        }
    }

    override fun quickArithmetic(valueList: List<Number>): Nothing {
        // A variable has no value by position, so this always throws.
        throw Exception("Var cannot quick arithmetic!")
    }

    override fun substitute(sub: Map<String, AlgebraExpr>): AlgebraExpr {
        // A name that is missing from sub returns this node unchanged. A replacement is itself
        // substituted first, then wrapped in ExprPow when the power is not 1.
        val e = sub[this.name] ?: return this
        return if (this.power.equalTo(1)) {
            e.substitute(sub)
        } else {
            ExprPow(e.substitute(sub), ExprConst(this.power))
        }
    }

    override val order: Int get() {
        return if (this.power.equalTo(1)) {
            // A plain variable has order 0, and any other power has order 1.
            0
        } else {
            1
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ExprVar) {
            return false
        }
        return this.name == other.name && this.power == other.power
    }

    override fun hashCode(): Int {
        return 31 * this.name.hashCode() + this.power.hashCode()
    }

    override val variables: Set<String> get() {
        return setOf(this.name)
    }

    override fun simpleSolve(a: Number): Number {
        // Solves name^power = a as a^(1/power); for example, power 2 with a = 9 gives 9^0.5.
        return a.power(1 / this.power)
    }

    override val childNodes: List<AlgebraExpr> get() {
        return emptyList()
    }

    override fun substituteNodes(nodes: List<AlgebraExpr>): ExprVar {
        // A leaf has no children, so the same node is returned.
        return this
    }
}
