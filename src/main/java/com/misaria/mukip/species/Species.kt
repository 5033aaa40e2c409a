@file:JvmName("SpeciesKt")

package com.misaria.mukip.species

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.ExprVar
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.components.thermodynamics.Thermodynamics
import java.util.PriorityQueue
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * The model doesn't distinguish between the different phases of a species.
 * Add the phase as a part of species name.
 */
abstract class Species(val name: String, val charge: Int = 0) {
    abstract val id: String
    open val exprVar: AlgebraExpr by lazy {
        ExprVar(id)
    }
    var concentration: AlgebraExpr = ExprConst.EZERO
    /// Attributes in species
    val attributes = mutableMapOf<String, Double>()
    /// Expressions like diffusion constant, etc.
    val expressions = mutableMapOf<String, AlgebraExpr>()
    // thermodynamics status
    var thermodynamics: Thermodynamics = Thermodynamics.Frozen
    
    var notVirtual = false
    
    companion object {
        /// Pattern of a species name
        /**
         * A species name with 
         *  config: configuration, endswith '~'. 
         *  formula: the chemical formula of a species. Surface species, adsorbates, 
         *      should use upper case alphabets, while electrons should use 'ele' (if 
         *      the population of electrons are tracked by the model), and 'pe' 
         *      (if the chemical potential of electrons are tracked by the model, 
         *      in this case, the charge of electron should be zero). 
         *      ',' and '|' help to mark nearest atoms of binding adsorbates. 
         *      TODO: Support surface species where binding sites are on the atoms 
         *      with subscript.
         *      TODO: Support isotopes by beginning formula with upper case 
         *      alphabet
         *  charge: Charge of a molecule, whose definition start with a ':'.
         *  site (required): site of a surface molecule, after '*' or '_'. 
         * 
         * Default names: 
         *  config + formula + charge + "_" + site
         */
        val speciesFormat = Pattern.compile(
            ("(?<config>\\w+~)?" +
                "(?<formula>[|,-]*((([A-Z][a-z]*)|ele|pe)\\d*[|,-]*)+)" +
                    // charge: start with ':', optional.
                "(?<charge>:\\d*[+-])?" +
                    // the site: start with '*' or '_'
                "(\\*|_(?<site>[a-z\\d|]+))")
        )!!
        
        // surface site name. Example: w, f, s, ...
        val siteFormat = Pattern.compile(
            "[a-z]+"
        )!!
        
        // site for surface species. Example: w, 2f, ...
        private val nSite = Pattern.compile("(?<ns>\\d*)(?<site>[a-z]+)")!!
        
        val speciesRegistry = PriorityQueue<SpeciesRegistry>()
        
        /**
         * Returns null when the name doesn't fit speciesFormat. The result is ((config, formula,
         * charge), raw site string, site counts). It throws when no site is given and defaultSite
         * is null.
         */
        fun interpret (name: String, defaultSite: String?): Triple<Triple<String, String, Int>, String, Map<String, Int>>? {
            val matcher = speciesFormat.matcher(name)
            if (!matcher.matches()) {
                return null
            }
            val config = matcher.group("config") ?: ""
            val formula = matcher.group("formula")
            val siteStr = matcher.group("site") ?: ""
            
            val charge: Int
            val cStr = (matcher.group("charge") ?: "").let {
                if (it.startsWith(':')) {
                    it.substring(1) 
                } else {
                    it
                } 
            }
            if (cStr.isEmpty()) {
                charge = 0    
            } else {
                // ":2-" gives 2 and then -2; a bare ":+" or ":-" has one character, so it means a
                // magnitude of 1.
                charge = cStr.run { if (length == 1) 1 else dropLast(1).toInt() }.let {
                    if (cStr.endsWith('-')) -it else it
                }
            }

            // "X*" carries no site group, so it falls back to the model's default site; "X_w" uses
            // w.
            val site = if (siteStr.isEmpty()) {
                if (defaultSite == null) {
                    throw Exception("Default site not defined!")
                } else defaultSite
            } else siteStr
            val siteMap = mutableMapOf<String, Int>()
            // Sites are split on '|', and a repeated site adds up, so "2f|f" gives f -> 3.
            site.split('|').forEach {
                // TODO: Consider the name test of site
                val m = nSite.matcher(it)
                if (!m.matches()) {
                    throw Exception("Site name $it in $site is invalid!")
                }
                val n = m.group("ns").run {
                    // A site with no leading count stands for a single site, so "f" counts as 1.
                    if (isNullOrEmpty()) 1 else toInt()
                }
                val s = m.group("site")
                // TODO: Consider to check the validity of the parts of composition
                siteMap[s] = siteMap.getOrDefault(s, 0) + n
            }
            
            return Triple(Triple(config, formula, charge), site, siteMap)
        }
        
        /**
         * This builds the canonical key used in model.species. Sites are sorted and a count of 1
         * is dropped, so "CO_f|w" and "CO_w|f" both give "CO_f|w". Charge 1 prints as ":+" and -2
         * as ":2-".
         */
        fun defaultName (
            config: String, formula: String, charge: Int, sites: Map<String, Int>
        ) = "$config$formula${if (charge == 0) {
            ""
        } else {
            ":${when (charge) {
                -1, 1 -> ""
                else -> "${abs(charge)}"
            }}${if (charge > 0) "+" else "-"}"
        }}_" + sites.keys.sorted().joinToString("|") { site ->
            "${let {
                val n = sites[site]!!
                if (n == 1) "" else "$n"
            }}$site"
        }
        
        /**
         * A bare "*" or a plain site name passes through as the site itself, without being parsed
         * as a species.
         */
        fun getDefaultName (name: String, defaultSite: String?): String {
            if (name == "*") {
                return defaultSite!!
            }
            if (siteFormat.matcher(name).matches()) {
                return name
            }
            val (
                names, 
                _, sites
            ) = interpret(name, defaultSite) ?: throw Exception("Cannot parse species name: $name")
            val (config, formula, charge) = names
            return defaultName(config, formula, charge, sites)
        }
        
        /**
         * This returns the instance already stored under the canonical name when there is one.
         * Otherwise it asks the registries in priority order, and failing that it treats the name
         * as a bare site. notVirtual can only be switched on here, never off.
         */
        fun load (name: String, model: ReactionModel, notVirtual: Boolean = false): Species {
            // "ele" never matches speciesFormat because it carries no site, so it is looked up on
            // its own.
            if (name == "ele") {
                model.species.set(name, Electron)
                if (notVirtual) Electron.notVirtual = true
                return Electron
            }
            interpret(name, model.defaultSite)?.let { (
                names, siteStr, sites
            ) -> 
                val (config, formula, charge) = names
                val defaultName = defaultName(config, formula, charge, sites)
                val species = model.species[defaultName]
                if (species != null) return species.also { if (notVirtual) it.notVirtual = true }
                // PriorityQueue iteration order isn't sorted; only the head is guaranteed to be
                // the lowest priority. The first registry that returns non-null wins.
                for (reg in speciesRegistry) {
                    val sp = reg.filterAndBuild(model, defaultName, config, formula, charge, sites)
                    if (sp != null) {
                        model.species.set(defaultName, sp)
                        sp.setThermo(model)
                        return sp.also { if (notVirtual) it.notVirtual = true }
                    }
                }
            } ?: run {
                val name = if (name == "*") {
                    model.defaultSite
                } else if (siteFormat.matcher(name).matches()) {
                    name
                } else {
                    null
                }
                if (name != null) {
                    val species = model.species[name]
                    if (species != null) {
                        return species.also { if (notVirtual) it.notVirtual = true }
                    }
                    val sp = Site(name)
                    sp.setThermo(model)
                    model.species[name] = sp
                    return sp.also { if (notVirtual) it.notVirtual = true }
                }
            }
            // A parsed name that no registry accepts ends here too, not only names that fail to
            // parse.
            throw Exception("Species name $name is invalid!")
        }
    }
    
    open val shortName: String
        get() = name

    fun expression(count: Int = 1) = "${if (count == 1) "" else "$count"}$name"
    fun shortExpression(count: Int = 1) = "${if (count == 1) "" else "$count"}$shortName"
    override fun toString() = "$name"

    operator fun get(key: String) =
        attributes[key] ?: throw Exception("$key not found in $name")
    
    open fun setAttributes() {}

    /**
     * This walks up the class chain until model.defaultThermoMode has an entry for the class's
     * simple name. It stops at Species with Frozen, so a subclass setting overrides a base-class
     * one.
     */
    fun setThermo (model: ReactionModel) {
        var clazz: Class<*> = javaClass
        while (true) {
            thermodynamics = model.defaultThermoMode[clazz.simpleName] ?: run {
                // Without this stop the loop would climb past Species to Object and then to a null
                // superclass.
                if (clazz == SPECIES) {
                    Thermodynamics.Frozen
                } else {
                    clazz = clazz.superclass
                    continue
                }
            }
            return
        }
    }
}

/**
 * Species.setThermo uses this as the top of its superclass walk.
 */
val SPECIES = Species::class.java
