package com.misaria.mukip.components.reaction

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprMax
import com.misaria.mukip.algebra.expr.ExprPow
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.exception.ReactionDisabledException
import com.misaria.mukip.misc.input_pattern.BooleanPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.ReactionPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.species.Electron
import com.misaria.mukip.species.Site
import com.misaria.mukip.species.Species
import com.misaria.mukip.species.Transition
import java.util.regex.Pattern

/**
 * An elementary step written as "IS -> FS" or "IS -> TS -> FS", e.g. "CO* + O* -> O-CO* + * -> CO2_g + 2*".
 * Each term is an optional integer coefficient and a species name, "*" (the default site) or "ele".
 * notVirtual is handed to Species.load, so only reactions from the input put their species into the solver.
 */
class Reaction(val name: String, expr: String, model: ReactionModel, notVirtual: Boolean) {
    /**
     * One entry per distinct species with its total coefficient, in order of first appearance.
     */
    val initialState: List<Pair<Species, Int>>
    val finalState: List<Pair<Species, Int>>

    /**
     * Electrons released per turnover: those in the final state minus those in the initial state.
     */
    val electron: Int

    /**
     * Reaction free energy G(FS) - G(IS) and forward activation free energy, in eV.
     */
    val energyExpr: Pair<AlgebraExpr, AlgebraExpr>

    /**
     * The reaction text doubles as its name.
     */
    constructor(expr: String, model: ReactionModel, notVirtual: Boolean) : this(expr, expr, model, notVirtual)

    /**
     * The component form, named by its key in "reactions". A disabled reaction throws before it loads any species.
     */
    constructor(model: ReactionModel, par: UninitializedClass<*>) : this(
        par.keyName!!,
        if (par.readValue<Boolean>("disable")) throw ReactionDisabledException("Reaction ${par.keyName} is disabled.")
        else par.readValue<String>("reaction"),
        model,
        true
    )

    init {
        // "<->" splits the same way as "->", so it gives the same states.
        val parts = expr.split(reactionSplitter)
        if (parts.size !in 2..3) throw Exception(
            "Reaction $expr should be an initial state, an optional transition state and a final state, separated with \"->\"."
        )
        val states = parts.map { part ->
            // Repeated species in one state add up, e.g. "* + *" gives 2 sites.
            val state = LinkedHashMap<Species, Int>()
            // The lookbehind skips a '+' after ':' and up to nine digits, so "Fe:2+_aq + *" gives
            // two terms.
            for (term in splitter.split(part)) {
                val m = speciesPattern.matcher(term.trim())
                if (!m.matches()) throw Exception("${term.trim()} in reaction $expr is not a valid species.")
                // An empty coefficient means 1: "*" counts 1 and "2*" counts 2.
                val n = m.group("n").let { if (it.isEmpty()) 1 else it.toInt() }
                val species = Species.load(m.group("name"), model, notVirtual)
                state[species] = state.getOrDefault(species, 0) + n
            }
            state.toList()
        }
        initialState = states.first()
        finalState = states.last()
        val transitionState = if (states.size == 3) states[1] else null
        // Transition species in the middle state are linked back to this reaction.
        transitionState?.forEach { (sp, _) -> if (sp is Transition) sp.reaction = this }
        // E.g. "H* -> H:+_aq + ele + *" gives 1 - 0 = 1.
        electron = (finalState.firstOrNull { it.first is Electron }?.second ?: 0) -
                (initialState.firstOrNull { it.first is Electron }?.second ?: 0)
        // Ga = max(G(TS) - G(IS), dG, 0), so it is never negative or below dG: dG = 0.3 with no TS
        // gives Ga = 0.3.
        val dG = (freeEnergy(finalState) - freeEnergy(initialState)).simplify()
        // Without a transition state the step is barrierless apart from its endothermicity.
        energyExpr = dG to ExprMax(
            listOfNotNull(transitionState?.let { freeEnergy(it) - freeEnergy(initialState) }, dG, ExprConst.EZERO)
        ).simplify()
    }

    /**
     * Sum of n * G[species]. Sites are left out: energies are relative to the clean surface.
     */
    private fun freeEnergy(state: List<Pair<Species, Int>>): AlgebraExpr =
        state.filter { it.first !is Site }
            .fold(ExprConst.EZERO as AlgebraExpr) { g, (sp, n) -> g + ExprVar("G[$sp]") * n }

    /**
     * Defines r[name], the net rate from transition-state theory: k = kB*T/h * exp(-Ga/kB*T) forward,
     * k_r = k_f * exp(dG/kB*T) backward, each times the product of the activities (coverage, pressure,
     * concentration) of its state raised to their coefficients.
     */
    fun buildExpressionDictionary(dict: MutableMap<String, AlgebraExpr>) {
        // Boltzmann constant in eV/K, so kBT is in eV like the energies.
        val kBT = ExprVar("T") * 8.617330266220822e-05
        dict["dG[$name]"] = energyExpr.first
        // Prefactor kB/h is about 2.08e10 1/(s*K), about 6.25e12 1/s at T = 300.
        dict["Ga[$name]"] = energyExpr.second
        // kB / h in 1/(s*K). The rate constants take the energy expressions, not dG/Ga by name, so that a
        // shifted G reaches them even where dG and Ga fold into global constants.
        dict["k_f[$name]"] = ExprVar("T") * (8.617330266220822e-05 / 4.135667696e-15) *
                ExprPow(ExprConst.EE, -energyExpr.second / kBT)
        // k_f / k_r = exp(-dG/kBT), the equilibrium constant; k_f is taken by name from this dict.
        dict["k_r[$name]"] = ExprVar("k_f[$name]") * ExprPow(ExprConst.EE, energyExpr.first / kBT)
        // Net rate: the forward rate minus the backward rate.
        dict["r[$name]"] = activities(ExprVar("k_f[$name]"), initialState) - activities(ExprVar("k_r[$name]"), finalState)
    }

    /**
     * Unlike freeEnergy, sites count here: each species' exprVar raised to its coefficient.
     */
    private fun activities(k: AlgebraExpr, state: List<Pair<Species, Int>>): AlgebraExpr =
        state.fold(k) { r, (sp, n) -> r * (if (n == 1) sp.exprVar else sp.exprVar.pow(n)) }

    /**
     * The transition state is left out.
     */
    override fun toString() =
        initialState.joinToString(" + ") { (s, n) -> s.expression(n) } + " -> " +
                finalState.joinToString(" + ") { (s, n) -> s.expression(n) }

    companion object : ComponentInstance<Reaction>(Reaction::class.java) {
        override val values = listOf<InputPattern<*>>(
            ReactionPattern("reaction", false, null),
            BooleanPattern("disable", true, false),
        )

        /**
         * Separates the initial, transition and final states: "->" or "<->".
         */
        val reactionSplitter: Pattern = Pattern.compile("<?->")

        /**
         * Separates the terms of a state on '+', except the '+' of a charge such as "H:+_aq" or "Fe:2+_aq".
         */
        val splitter: Pattern = Pattern.compile("(?<!:\\d{0,9})\\+")

        /**
         * One term: an optional coefficient, then "ele", "*", a site name or a species name.
         */
        val speciesPattern: Pattern =
            Pattern.compile("(?<n>\\d*)(?<name>ele|\\*|[a-z]+|(?:${Species.speciesFormat.pattern()}))")
    }
}
