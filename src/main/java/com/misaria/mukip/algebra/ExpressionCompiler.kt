/*
 * Compiles a set of expressions into a flat list of evaluation steps that can be run repeatedly
 * against different variable values. The constructor substitutes dictionary entries, merges equal
 * subexpressions into one node graph, and then rewrites that graph bottom-up. Variables get the
 * first slots of the value list, and each kept node gets the next free slot. execute fills those
 * slots in order and passes the root slots to output.
 */
package com.misaria.mukip.algebra

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprPow
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.algebra.expr.IndexedVar

class ExpressionCompiler<T>(
    val expr:Iterable<AlgebraExpr>,
    val output:(List<Number>) -> T,
    val expressionDictionary:Map<String,AlgebraExpr>
) {

    /**
     * Graph vertex for one distinct subexpression; converted marks that expr has already been
     * rewritten in terms of IndexedVar slots.
     */
    inner class Node(var expr:AlgebraExpr){
        val parents = mutableListOf<Node>()
        val children = mutableListOf<Node>()
        var converted = false
        var isRoot = false
        var handled = false
    }

    /**
     * Kept node expressions in registration order; because children always register first,
     * evaluating this list in order never reads an unfilled slot.
     */
    val nodeExpr = mutableListOf<AlgebraExpr>()

    val rootIndices:List<Int>
    val varList:List<String>
    val varsSize:Int
    val nodeSize:Int

    init {
        val exprMap = mutableMapOf<AlgebraExpr,Node>()
        // Equal expressions map to one Node, so a repeated subexpression is shared and has several
        // parents.
        fun getNode(expr: AlgebraExpr):Node{
            var node = exprMap[expr]
            if(node == null){
                node = Node(expr)
                exprMap[expr] = node
            }
            return node
        }

        val vars = sortedSetOf<String>()

        // Links each child below its parent and collects variable names; handled stops a shared
        // subtree from being linked twice.
        fun handle(expr: AlgebraExpr, node: Node){
            if(node.handled)return
            if(expr is ExprVar){
                vars += expr.name
            }
            expr.childNodes.forEach { ce ->
                val cn = getNode(ce)
                node.children += cn
                cn.parents += node
                handle(ce,cn)
            }
            node.handled = true
        }
        val rootNodes = mutableListOf<Node>()
        expr.forEach {
            val es = it.substitute(expressionDictionary)
            val node = getNode(es)
            node.isRoot = true
            rootNodes+=node
            handle(es,node)
        }
        val allNodes = exprMap.values.toMutableList()
        val varList = vars.toList()
        this.varList = varList
        fun registerNode(expr: AlgebraExpr):Int{
            nodeExpr += expr.simplify()
            // Slot index, offset past the variable slots: with vars [a,b,c], the first registered
            // node gets slot 3.
            return nodeExpr.size - 1 + varList.size
        }
        //将所有底层Var变成 IndexedVar 或 IndexedVar^Const
        val leaves = allNodes.filter { it.children.isEmpty() }
        for(en in leaves){
            val ex = en.expr
            if(ex is ExprVar){
                val name = ex.name
                val power = ex.power
                // Variable names are sorted, so the index is the name's position in alphabetical
                // order.
                val ev = IndexedVar(vars.indexOf(name))
                if(power == 1){
                    en.expr = ev
                } else {
                    en.expr = ExprPow(ev,ExprConst(power))
                    // A root or shared node gets its own slot; a node with exactly one parent is
                    // inlined into that parent instead.
                    if(en.isRoot || en.parents.size != 1){
                        en.expr = IndexedVar(registerNode(en.expr))
                    }
                }
            }
            en.converted = true
            allNodes.remove(en)
        }

        //自底向上处理子节点均已转换的节点
        while (allNodes.isNotEmpty()){
            // Takes each node whose children are all rewritten, so a node is processed only after
            // everything below it.
            for(en in allNodes.filter { it.children.all { it.converted } }){
                val expr = en.expr
                val childExprs = en.children.map { it.expr }
                en.expr = expr.substituteNodes(childExprs)
                if(en.isRoot || en.parents.size != 1){
                    en.expr = IndexedVar(registerNode(en.expr))
                }
                en.converted = true
                allNodes.remove(en)
            }
        }

        //常数节点也必须保留
        val constRoot = LinkedHashSet<Node>()
        // A root leaf that is not a variable, such as a constant, has no slot yet, so it is given
        // one here.
        rootNodes.forEach {
            if(it.expr !is IndexedVar){
                constRoot += it
            }
        }

        constRoot.forEach {
            it.expr = IndexedVar(registerNode(it.expr))
        }

        rootIndices = rootNodes.map{ (it.expr as IndexedVar).index}

        varsSize = varList.size
        nodeSize = varsSize + nodeExpr.size
    }

    fun execute(vars: Map<String,Number>):T{
        // NaN marks slots that have not been computed yet.
        val values = MutableList<Number>(nodeSize) { Double.NaN }
        varList.forEachIndexed { i, v ->
            values[i] = vars[v] ?: throw NullPointerException("Variable \"$v\" not found in the input values!")
        }
        // Each step reads variables and earlier slots: for [a+b, (a+b)*c], slot 3 holds a+b and
        // slot 4 reads slots 3 and 2.
        nodeExpr.forEachIndexed{ i, it ->
            values[i+varsSize] = it.quickArithmetic(values)
        }

        // Results are passed in the order the expressions were given.
        return output(rootIndices.map(values::get))
    }
}
