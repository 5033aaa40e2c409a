/*
 * Fits linear scaling relations that give surface species' formation energies in terms of the
 * mapper's descriptors, then registers energy, enthalpy, entropy and vibrational expressions with
 * the model's solver. Construction keeps only descriptors built entirely from E[...] or ΔE[...]
 * variables of surface species in the model, evaluates each kept descriptor on every listed
 * surface from the energy data, and regresses each remaining surface species' per-surface energies
 * on those values. Results go to scalingFormula and adsR2, and raw per-surface energies go to
 * speciesEnergyMap, which exactPoints reuses to build one point per surface.
 * buildScalerExpressions reads scalingFormula and descriptorSpecies, so it depends on construction
 * having finished.
 */
package com.misaria.mukip.components.scaler

import com.misaria.mukip.toMap
import com.misaria.mukip.linearRegressionMultiple
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.algebra.big_decimal_math.nToBigDecimal
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprAdd
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprLn
import com.misaria.mukip.algebra.expr.ExprPow
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.algebra.expr.div
import com.misaria.mukip.components.mapper.Mapper
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.logger
import com.misaria.mukip.exception.MKMRunTimeException
import com.misaria.mukip.exception.MKMSetupException
import com.misaria.mukip.misc.SingleDescriptor
import com.misaria.mukip.misc.ThermoDescriptor
import com.misaria.mukip.misc.input_pattern.AlgebraExpressionPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.TypedArrayPattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.point.MapPoint
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.species.Electron
import com.misaria.mukip.species.Species
import com.misaria.mukip.species.SurfaceSpecies
import com.misaria.mukip.species.SURFACE_SPECIES

import java.math.BigDecimal
import java.util.regex.Pattern

@Suppress("unused")
class LinearScaler(
    model: KineticModel, par: UninitializedClass<*>
) : Scaler(model, par) {

    /**
     * Energy entries are matched to these names through their "surface" attribute, and this order
     * fixes the row order of every regression.
     */
    val surfaces: List<String> = par.readValue("surfaces")

    /**
     * [Mapper.Descriptor]s in [descriptorValid] or [descriptorFiltered] may not contain **ALL**
     * the descriptors of the mapper.
     */
    val descriptorValid: List<Mapper.Descriptor?>
    /**
     * Non-null entries of descriptorValid in the same order; index i here is column i of each
     * surfaceDescriptorValue array and coefficient b[i] of a fit.
     */
    val descriptorFiltered: List<Mapper.Descriptor>
    /**
     * For each fitted species, surface name to its numeric energy, holding only listed surfaces
     * that have data; exactPoints reads it.
     */
    val speciesEnergyMap = mutableMapOf<SurfaceSpecies, Map<String, Double>>()
    /**
     * Surface name to the values of the descriptorFiltered expressions on that surface, in
     * descriptorFiltered order.
     */
    val surfaceDescriptorValue: Map<String, DoubleArray>

    /**
     * Save the formation energy expressions of species that should be scaled.
     */
    val scalingFormula = mutableMapOf<Species, AlgebraExpr>()

    /**
     * Save the R^2 of species that has a fitting.
     */
    val adsR2 = mutableMapOf<SurfaceSpecies, Double>()
    /**
     * Group 1 is the text inside the brackets, with or without a leading Δ; for example "ΔE[A]"
     * and "E[A]" both give "A".
     */
    private val formationEnergyPattern = Pattern.compile("\u0394?E\\[(.+)]")
    /**
     * Species whose energies define the descriptors; they are never fitted and need exactly one
     * energy entry on each listed surface.
     */
    private val descriptorSpecies = mutableSetOf<SurfaceSpecies>()
    /**
     * Descriptor variables written other than E[default name] (e.g. E[CO*], ΔE[CO_s]), each with E[default name].
     */
    private val descriptorAliases = mutableMapOf<String, AlgebraExpr>()

    /**
     * Lazily built; null when any descriptor is invalid.
     */
    val exactPoints: Map<String, PointInfo>? by lazy {
        // descriptorValid has one slot per mapper descriptor, so a null slot means the per-surface
        // arrays have fewer coordinates than the mapper has descriptors.
        if (descriptorValid.any { it == null }) {
            // some descriptor is invalid
            null
        } else {
            surfaces.toMap { surface ->
                val mp = MapPoint(surfaceDescriptorValue[surface]!!.size) {
                    surfaceDescriptorValue[surface]!![it]
                }
                val p = PointInfo(model, mp, null, model.getParameters(mp))
                // Each fitted species' listed energy on this surface becomes the constant E[sp];
                // species with no entry for the surface add nothing.
                speciesEnergyMap.forEach { (sp, map) ->
                    map[surface]?.toDouble()?.let {
                        p.constants["E[$sp]"] = it
                    }
                }
                // Runs only after the E constants are placed on p.
                model.solver.buildPointConstants(p, true)
                p
            }
        }
    }

    init {
        // Fixed parameter values, used to reduce each energy expression to a number.
        val thermoVar = model.fixedPars.values
        // filter out invalid descriptors
        // If a formula involves a species that is not defined in model.species or not adsorbates.
        descriptorValid = model.mapper.descriptors.map {
            // A descriptor is kept only if it is not thermodynamic, has at least one variable, and
            // every variable is the energy of a surface species defined in the model.
            if (it.descriptor is ThermoDescriptor) return@map null
            val spVars = it.expr.variables
            if (spVars.isEmpty()) return@map null
            val varSpecies = mutableListOf<SurfaceSpecies>()
            for (s in spVars) {
                val m = formationEnergyPattern.matcher(s)
                if (m.matches()) {
                    // An unparsable species name rejects this descriptor instead of failing the
                    // setup.
                    val sp = runCatching {
                        Species.getDefaultName(m.group(1), model.defaultSite)
                    }.getOrElse { return@map null }
                    val species = model.species[sp]
                    if (species != null && species is SurfaceSpecies) varSpecies += species
                    else return@map null
                    // A variable spelled differently from E[species] is mapped to that canonical
                    // name, so the later substitution can evaluate it against energies keyed as
                    // E[species].
                    if (s != "E[$species]") {
                        descriptorAliases[s] = ExprVar("E[$species]")
                        // such a descriptor alone gives its species' E at every point
                        if (it.descriptor is SingleDescriptor) scalingFormula[species] = ExprVar(s)
                    }
                } else return@map null
            }
            // Species are recorded only for descriptors that pass every check.
            descriptorSpecies.addAll(varSpecies)
            it
        }
        descriptorFiltered = descriptorValid.filterNotNull()
        // At least one descriptor must survive, or the setup fails.
        if (descriptorFiltered.isEmpty()) throw MKMSetupException("descriptor", "No valid adsorbate found in descriptors.")
        // Add extra species to the set
        descriptorFiltered.forEach {
            // Also marks as descriptor species any surface species whose name equals a descriptor
            // variable.
            descriptorSpecies.addAll(it.expr.variables.mapNotNull { v ->
                model.species.values.filterIsInstance<SurfaceSpecies>().find { s -> s.name == v }
            })
        }
        // Check user-input formula
        par.readValue<Map<String, AlgebraExpr>>("scaling_formula").forEach { (sp, formula) ->
            val defaultName = try {
                Species.getDefaultName(sp, model.defaultSite)
            } catch (e: Exception) {
                // An invalid species name in scaling_formula is only warned about and skipped.
                logger?.warning("$sp in Scaler.scaling_formula is not a valid species name! ($e)")
                return@forEach
            }
            val species = model.species[defaultName]
            if (species == null) {
                // A user formula replaces any alias formula set above for the same species and
                // keeps that species out of the fitting below.
                logger?.warning("$sp in Scaler.scaling_formula is not defined in the reaction model!")
            } else scalingFormula[species] = formula
        }

        // Reorganize data
        surfaceDescriptorValue = surfaces.toMap { surface ->
            buildMap<String, BigDecimal> {
                // Each descriptor species needs exactly one entry per surface whose energy reduces
                // to a number, or construction throws; aliases are then substituted and each
                // descriptor is evaluated with these energies.
                descriptorSpecies.forEach { sp ->
                    val spEnergy = energyMap[sp.name] ?: throw Exception("Formation energy of $sp is not found!")
                    val surfaceEnergy = spEnergy.filter {
                        it.attributes?.get("surface") == surface
                    }
                    when {
                        surfaceEnergy.isEmpty() -> throw Exception("Formation energy of $sp on $surface is not found!")
                        surfaceEnergy.size > 1 -> throw Exception("Duplicate formation energy of $sp on $surface!")
                    }
                    put("E[$sp]", runCatching {
                        surfaceEnergy.first().formationEnergy.simplify().arithmetic(thermoVar).nToBigDecimal()
                    }.getOrElse {
                        throw Exception("Formation energy of $sp on $surface is not a constant number!")
                    })
                }
            }.let { energies ->
                descriptorFiltered.map { it.expr.substitute(descriptorAliases).arithmetic(energies).toDouble() }.toDoubleArray()
            }
        }

        // fit the adsorption energies and save the regression results
        model.species[SURFACE_SPECIES].forEach { species ->
            if (species in scalingFormula || species in descriptorSpecies) return@forEach
            // Species with no energy data are neither fitted nor given a formula.
            val spEnergy = energyMap[species.name] ?: return@forEach
            val surfaceEnergyMap = mutableMapOf<String, Double>()
            spEnergy.forEach { energy ->
                val surface = energy.attributes?.get("surface") ?: return@forEach
                // Entries for surfaces outside the list are ignored, and a second entry for a
                // listed surface is an error.
                if (surface in surfaces) {
                    if (surface in surfaceEnergyMap) throw Exception("Duplicate formation energy of $species on $surface!")
                    try {
                        surfaceEnergyMap[surface] =
                            energy.formationEnergy.simplify().arithmetic(thermoVar).toDouble()
                    } catch (e: Throwable) {
                        throw Exception("Formation energy of $species on $surface is not a constant number!")
                    }
                }
            }
            speciesEnergyMap[species] = surfaceEnergyMap
            // Keeps the order of surfaces but drops those without data, so energySimulated and
            // each descriptor column stay aligned row by row.
            val surfaceWithEnergy = surfaces.mapNotNull { if (surfaceEnergyMap.containsKey(it)) it else null }
            val energySimulated = surfaceWithEnergy.map { surfaceEnergyMap[it]!! }.toDoubleArray()
            // One array per descriptor, each holding its values on surfaceWithEnergy; 3 surfaces
            // with data and 2 descriptors give 2 arrays of 3 values.
            val descriptorEnergy = descriptorFiltered.indices.map { idx ->
                surfaceWithEnergy.map { surfaceDescriptorValue[it]!![idx] }.toDoubleArray()
            }
            // b holds one coefficient per descriptor followed by the intercept as its last
            // element.
            val (b, r2) = try {
                linearRegressionMultiple(descriptorEnergy, energySimulated, true)
            } catch (e: RuntimeException) {
                // Any regression failure is rethrown with the input data so the species can be
                // identified.
                throw MKMRunTimeException(
                    "The energy of $species cannot be fitted: from ${descriptorEnergy.map { it.toList() }} to ${energySimulated.toList()}."
                )
            }
            // Built on the mapper's descriptor variable names, not their expressions; with b =
            // [0.5, 0.2, -1.1] it reads 0.5·d1 + 0.2·d2 + (-1.1).
            scalingFormula[species] =
                ExprAdd.exprAdd(descriptorFiltered.mapIndexed { i, d ->
                    ExprConst(b[i].toDouble()) * ExprVar(d.descriptor.descriptor)
                }) + ExprConst(b.last().toDouble())
            adsR2[species] = r2.toDouble()
        }
    }

    /**
     * Collects every species whose free energy G[...] is referenced but not yet defined, then adds
     * G, H, S, E and the needed vibrational terms for each one.
     */
    override fun buildScalerExpressions() {
        val speciesNeedEnergy = mutableSetOf<Species>()
        // Find the species that have to be scaled
        model.solver.expressionDictionary.forEach { (_, e) ->
            e.variables.forEach vars@{ vr ->
                val m = freeEnergyPattern.matcher(vr)
                // A free-energy variable counts only if neither the expression dictionary nor the
                // constant dictionary already defines it.
                if (m.matches() && vr !in model.solver.expressionDictionary && vr !in model.solver.constantExpressionDictionary) {
                    val sp = Species.getDefaultName(m.group(1), model.defaultSite)
                    // Names that resolve to no model species are ignored.
                    val species = model.species[sp] ?: return@vars
                    speciesNeedEnergy += species
                }
            }
        }
        val t = ExprVar("T")
        // Calculate the formation energies and enthalpies
        speciesNeedEnergy.forEach { sp ->
            if (sp is Electron) {
                // The electron's G is -U when eleEnergyUseU is set and zero otherwise; it gets no
                // H, S or E.
                model.solver.expressionDictionary["G[$sp]"] =
                    if (eleEnergyUseU) (-ExprVar("U")) else ExprConst.EZERO
                return@forEach
            }
            val h = sp.thermodynamics.correctEnthalpy(sp).simplify()
            val s = sp.thermodynamics.getEntropy(sp).simplify()
            // G depends on which parts simplify to zero: h = 0 and s = 0 gives E; h = 0 alone
            // gives E − T·S; s = 0 alone gives H; otherwise H − T·S.
            model.solver.expressionDictionary["G[$sp]"] = when {
                h == ExprConst.EZERO -> when {
                    s == ExprConst.EZERO -> ExprVar("E[$sp]")
                    else -> ExprVar("E[$sp]") - ExprVar("T") * ExprVar("S[$sp]")
                }

                else -> when {
                    s == ExprConst.EZERO -> ExprVar("H[$sp]")
                    else -> ExprVar("H[$sp]") - ExprVar("T") * ExprVar("S[$sp]")
                }
            }
            // H is the formation energy plus the thermodynamic correction.
            model.solver.expressionDictionary["H[$sp]"] = (ExprVar("E[$sp]") + h).simplify()
            model.solver.expressionDictionary["S[$sp]"] = s

            val formula = scalingFormula[sp]
            val freq: DoubleArray
            if (formula != null || sp in descriptorSpecies) {
                if (formula != null) model.solver.expressionDictionary["E[$sp]"] = formula
                // Scaled and descriptor species take E from the formula, which applies only to the
                // fitted ones. Frequencies still come from the listed surfaces. With no data on
                // the listed surfaces the species is skipped after G, H and S are set.
                val items = energyMap[sp.name]?.filter {
                    val surface = it.attributes?.get("surface") ?: return@filter false
                    surface in surfaces
                }?.takeIf { it.isNotEmpty() } ?: return@forEach
                // average each frequency mode over the surfaces that provide it
                val freqSize = items.maxOf { it.frequencies?.size ?: 0 }
                freq = DoubleArray(freqSize) { i ->
                    items.mapNotNull { item ->
                        item.frequencies?.let { f -> if (i < f.size) f[i] else null }
                    }.average()
                }
            } else {
                // Unscaled species take E and frequencies from the first energy entry regardless
                // of surface; with no entry they stop here, keeping the G, H and S set above.
                val energyItem = energyMap[sp.name]?.first() ?: return@forEach
                model.solver.expressionDictionary["E[$sp]"] = energyItem.formationEnergy
                freq = energyItem.frequencies ?: doubleArrayOf()
            }
            // Added only if the enthalpy correction uses it; each frequency f adds f/(e^x − 1),
            // where x = f/(c·T) and c is the constant shown.
            if ("H_vib[$sp]" in h.variables) {
                model.solver.expressionDictionary["H_vib[$sp]"] =
                    ExprAdd.exprAdd(freq.map {
                        it / (ExprPow(ExprConst.EE, (it / 8.617330266220822e-5) / t) - ExprConst.EONE)
                    }).simplify()
            }
            if ("S_vib[$sp]" in s.variables) {
                // Each mode adds x/(e^x − 1) − ln(1 − 1/e^x), with x simplified beforehand, and
                // the summed result is multiplied by the same constant c.
                model.solver.expressionDictionary["S_vib[$sp]"] =
                    ExprAdd.exprAdd(freq.map {
                        (it / 8.617330266220822e-5 / t).simplify().let { x ->
                            val ex = ExprPow(ExprConst.EE, x).also { p -> p.simplified = true }
                            x / (ex - ExprConst.EONE) - ExprLn(ExprConst.EONE - ExprConst.EONE / ex).also { l ->
                                l.simplified = true
                            }
                        }
                    }).simplify() * 8.617330266220822e-5
            }
            if ("ZPE[$sp]" in h.variables) {
                // Half the sum of the frequencies used above, stored as a constant.
                model.solver.expressionDictionary["ZPE[$sp]"] = ExprConst(freq.sum() / 2)
            }
        }
    }

    companion object : ComponentInstance<LinearScaler>(LinearScaler::class.java) {
        /**
         * Adds to Scaler's inputs a string list "surfaces" and a map "scaling_formula" from
         * species name to expression, both defaulting to empty.
         */
        override val values: List<InputPattern<*>> = Scaler.values.nAddMultiR(
            TypedArrayPattern(
                "surfaces", true, emptyList<String>(),
                StringPattern("surface", false, null), "String", true
            ),
            TypedMapPattern(
                "scaling_formula", true, emptyMap<String, AlgebraExpr>(),
                AlgebraExpressionPattern("scaling_formula", false, null)
            )
        )
    }
}
