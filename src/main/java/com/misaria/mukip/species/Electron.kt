/*
 * A single shared electron species, charge -1, whose algebraic variable is the constant EONE.
 */
package com.misaria.mukip.species

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst

object Electron : Species("ele", charge = -1) {
    override val id = "ele"
    override val exprVar: AlgebraExpr = ExprConst.EONE
}

val ELECTRON = Electron::class.java
