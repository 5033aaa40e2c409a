/*
 * Adds free-energy expressions to the solver's expression dictionary for every species whose
 * G[...] variable is used there but not yet defined. Construction reads the filter parameters and
 * groups energy-table items by species name into energyMap. buildScalerExpressions then scans the
 * dictionary, queues the species that need energy, and writes G, H, S, E and vibrational terms for
 * them. It reads the model's readers, species and solver dictionaries, so it must run after those
 * are filled.
 */
package com.misaria.mukip.components.scaler

import com.misaria.mukip.algebra.expr.ExprAdd
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprConst.Companion.EE
import com.misaria.mukip.algebra.expr.ExprConst.Companion.EONE
import com.misaria.mukip.algebra.expr.ExprConst.Companion.EZERO
import com.misaria.mukip.algebra.expr.ExprLn
import com.misaria.mukip.algebra.expr.ExprPow
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.reader.EnergyTableReader
import com.misaria.mukip.components.reader.EnergyTableReader.EnergyItem
import com.misaria.mukip.misc.input_pattern.BooleanPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.species.Electron
import com.misaria.mukip.species.Species
import java.util.regex.Pattern

open class Scaler(val model: KineticModel, par: UninitializedClass<*>) {

    companion object: ComponentInstance<Scaler>(Scaler::class.java) {
        /**
         * Parameters: item_filter maps an item attribute to a regex (empty by default), and
         * ele_energy_use_u defaults to false.
         */
        override val values = listOf<InputPattern<*>>(
            TypedMapPattern("item_filter", true, emptyMap<String,String>(), StringPattern("item_filter", false, null)),
            BooleanPattern("ele_energy_use_u", true, false),
        )

        /**
         * Used with matches(), so the whole name must fit; "G[CO*]" captures "CO*".
         */
        val freeEnergyPattern: Pattern = Pattern.compile("G\\[(.+)]")
    }

	/**
	 * Each filter value is compiled as a regex here, so a malformed pattern fails at construction.
	 */
	val itemFilter: Map<String, Pattern> = par.readValue<Map<String, String>>("item_filter").mapValues {
		Pattern.compile(it.value)
	}

	val eleEnergyUseU: Boolean = par.readValue("ele_energy_use_u")

	// Energy items that pass every attribute filter, grouped by the species' default name
	val energyMap: MutableMap<String,MutableList<EnergyItem>> = model.reader.filterIsInstance(EnergyTableReader::class.java)
            .flatMap { reader ->
                reader.energyItems
            }.let {
                val map = mutableMapOf<String,MutableList<EnergyItem>>()
                val c2n = mutableMapOf<String,String>()
                for(e in it) {
                    // An item is kept only if every filtered attribute is present and fully
                    // matches its regex; with an empty filter, every item is kept.
                    if(itemFilter.all { (attr, regex) ->
                            val v = e.attributes?.get(attr)
                            v!=null && regex.matcher(v).matches()
                        }) {
                        // Names go through Species.getDefaultName with the model's default site,
                        // so different spellings of one species share a list.
                        val sn = c2n[e.species] ?: Species.getDefaultName(e.species, model.defaultSite)
                        map.getOrPut(sn) { mutableListOf() }.add(e)
                    }
                }
                map
            }

	/**
	 * Computed on first access and then reused.
	 */
	val speciesWithEnergy: Set<String> by lazy {
        model.species.filterKeys { energyMap.containsKey(it) }.keys
    }

    open fun buildScalerExpressions() {
        // LinkedHashSet drops duplicates and keeps the order in which species were first queued.
        val speciesNeedEnergy: MutableSet<Species> = LinkedHashSet()
        val ed = model.solver.expressionDictionary
        // Variable names from all expressions are merged, so each name is checked once.
        for(n in ed.values.flatMap { it.variables}.toSet()) {
            val m = freeEnergyPattern.matcher(n)
            // Only G names defined in neither the expression dictionary nor the constant
            // dictionary are handled.
            if(m.matches() && !ed.containsKey(n) && !model.solver.constantExpressionDictionary.containsKey(n)) {
                val s = m.group(1)
                val sp = Species.getDefaultName(s, model.defaultSite)
                // G names that resolve to no model species are skipped.
                val species = model.species[sp] ?: continue
                speciesNeedEnergy.add(species)
                // Related species are queued too because their energies appear in this species'
                // thermodynamic terms, unless their G is already defined.
                speciesNeedEnergy.addAll(species.thermodynamics.relatedSpecies(species).filter {
                    !ed.containsKey("G[$it]") && !model.solver.constantExpressionDictionary.containsKey("G[$it]")
                })
            }
        }

        val t = ExprVar("T")
        for(species in speciesNeedEnergy) {
            if(species is Electron) {
                // An electron gets no table energy; its G is -U or zero.
                ed["G[$species]"] = if(eleEnergyUseU) -ExprVar("U") else EZERO
            } else {
                val h = species.thermodynamics.correctEnthalpy(species).simplify()
                val s = species.thermodynamics.getEntropy(species).simplify()
                // When the enthalpy correction is zero, G uses E directly, for example E[X] -
                // T*S[X]; otherwise it uses H, which adds the correction.
                ed["G[$species]"] = if(h == EZERO) {
                    if(s == EZERO) {
                        ExprVar("E[$species]")
                    } else {
                        ExprVar("E[$species]") - ExprVar("T") * ExprVar("S[$species]")
                    }
                } else {
                    if(s == EZERO) {
                        ExprVar("H[$species]")
                    } else {
                        ExprVar("H[$species]") - ExprVar("T") * ExprVar("S[$species]")
                    }
                }

                ed["H[$species]"] = (ExprVar("E[$species]") + h).simplify()
                ed["S[$species]"] = s

                // Only the first matching item is used. A species with no item keeps G, H and S
                // but gets no E.
                val item = energyMap[species.name]?.first() ?: continue
                ed["E[$species]"] = item.formationEnergy
                // With no frequencies, the vibrational sums below are empty and ZPE is 0.
                val freq = item.frequencies ?: doubleArrayOf()

                // 8.617330266220822e-05 is the Boltzmann constant in eV/K
                if("H_vib[$species]" in h.variables) {
                    // Sum over frequencies ν of ν/(e^(ν/kT) − 1), with k in eV/K.
                    ed["H_vib[$species]"] = ExprAdd.exprAdd(freq.map {
                        ExprConst(it) / (ExprPow(EE, ExprConst(it / 8.617330266220822e-05) / t) - EONE)
                    }).simplify()
                }
                if("S_vib[$species]" in s.variables) {
                    // With x = ν/(kT), entropy is k·Σ[x/(e^x − 1) − ln(1 − e^−x)].
                    ed["S_vib[$species]"] = ExprAdd.exprAdd(freq.map {
                        val x = (ExprConst(it / 8.617330266220822e-05) / t).simplify()
                        val e = ExprPow(EE, x)
                        e.simplified = true
                        val r = x / (e - EONE)
                        val ln = ExprLn(EONE - EONE / e)
                        ln.simplified = true
                        r - ln
                    }).simplify() * 8.617330266220822e-05
                }
                if("ZPE[$species]" in h.variables) {
                    // Half the sum of the frequencies. For example, 0.2 and 0.4 give 0.3.
                    ed["ZPE[$species]"] = ExprConst(freq.sum() / 2)
                }
            }
        }
    }
}
