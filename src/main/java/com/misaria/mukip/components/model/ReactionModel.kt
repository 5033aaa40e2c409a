/*
 * Sets up a microkinetic model from parsed input and serves per-point results to plots. The
 * constructor reads settings in a fixed order: logging, BigDecimal precisions, the data search
 * folder, extra data sources, default site, fixed parameters, default thermodynamics, then
 * reactions and then species. Reactions and species are each built with this model passed in, so
 * whatever was assigned before them is already set. Species live in SpeciesManager, which keeps
 * them sorted by name and indexes them by class on demand. Subclasses supply createPoint; getPoint
 * and getPointData read the point maps, and the custom plot type also needs solver assigned first.
 */
package com.misaria.mukip.components.model

import com.misaria.mukip.MKMFormatter
import com.misaria.mukip.algebra.big_decimal_math.convergencePrecision
import com.misaria.mukip.algebra.big_decimal_math.decimalScale
import com.misaria.mukip.algebra.big_decimal_math.maxPrecision
import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.components.mapper.Mapper
import com.misaria.mukip.components.reaction.Reaction
import com.misaria.mukip.components.solver.Solver
import com.misaria.mukip.components.thermodynamics.ShomateTerm
import com.misaria.mukip.components.thermodynamics.Thermodynamics
import com.misaria.mukip.exception.MKMSetupException
import com.misaria.mukip.exception.ReactionDisabledException
import com.misaria.mukip.jpype.PyInteraction
import com.misaria.mukip.misc.ReactionParameter
import com.misaria.mukip.misc.ThermoDescriptor
import com.misaria.mukip.misc.input_pattern.AlgebraExpressionPattern
import com.misaria.mukip.misc.input_pattern.ComponentInputPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.DoublePattern
import com.misaria.mukip.misc.input_pattern.EnumClassPattern
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.IntPattern
import com.misaria.mukip.misc.input_pattern.RegexPattern
import com.misaria.mukip.misc.input_pattern.StringChoicesPattern
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.TypedArrayPattern
import com.misaria.mukip.misc.input_pattern.TypedMapPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.molecule.Atom
import com.misaria.mukip.molecule.Molecule
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.MapPoint
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.point.point_data.BDVectorData
import com.misaria.mukip.point.point_data.DoubleData
import com.misaria.mukip.point.point_data.PointData
import com.misaria.mukip.species.ADSORBATE
import com.misaria.mukip.species.Species
import com.misaria.mukip.species.SpeciesAttributes

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern

/**
 * Written to the log at startup and sent with every error report raised from the constructor.
 */
public const val version = "0.5.1-beta"

/**
 * Shared by every model in the process: each constructor with a non-empty path replaces it, and
 * log = off sets it to null, which silences all logger?. calls that follow.
 */
public var logger: Logger? = null

/**
 * Folders searched for data files named in the input (see loadModule); each model adds its input
 * file's folder.
 */
val paths: MutableList<String> = mutableListOf<String>()

/**
 * 使用灵活的逻辑，允许用户自定义microkinetic的过程，便于改动
 */
abstract class ReactionModel(initPars: UninitializedClass<KineticModel>, filePath: String, pi: PyInteraction) {
    val pi: PyInteraction
    val file: File
    // Site name used where none is given; the input pattern allows lowercase letters only and
    // defaults to s.
    var defaultSite: String
    // Temperature, pressure and potential from the parameter map go into t, p and u; any other key
    // is stored under its own name.
    val fixedPars: ReactionParameter
    val defaultThermoMode: Map<String, Thermodynamics>
    // Filled by name from the reactions input; reactions that signal they are disabled are left
    // out.
    val reactions: MutableMap<String, Reaction>
    // Expressions evaluated, in map order, for the custom plot type.
    val customPlot: Map<String, AlgebraExpr>

    val species = SpeciesManager()
    // mapper and solver must both be assigned before use; the custom branch of getPointData reads
    // solver.
    lateinit var mapper: Mapper
    lateinit var solver: Solver

    // Points keyed by grid position; getPoint(GridPoint) throws for any key that is not here.
    protected val gridPointMap: MutableMap<GridPoint, PointInfo>
    // Points keyed by map position; getPoint(MapPoint) falls back to createPoint on a miss.
    protected val pointMap: MutableMap<MapPoint, PointInfo>

    // Gives the PointData class that holds each kind of result.
    val pointDataMap: MutableMap<String, Class<out PointData>> = mutableMapOf(
        Pair("coverage", BDVectorData::class.java),
        Pair("tof", BDVectorData::class.java),
        Pair("current", DoubleData::class.java),
        Pair("pressure", BDVectorData::class.java),
        Pair("concentration", BDVectorData::class.java),
    )

    init {
        this.pi = pi

        file = File(filePath)
        //初始化log
        reactions = mutableMapOf()
        // Read outside the try block, so a failure here skips the logging and the pi.error report
        // below.
        customPlot = initPars.readValue("custom_plot")
        gridPointMap = mutableMapOf()
        pointMap = mutableMapOf()
        try {
            // With an empty path the shared logger keeps whatever it held before.
            if (filePath.isNotEmpty()) logger = Logger.getLogger(file.nameWithoutExtension)
            logger?.level = Level.ALL


            // on adds a handler writing <input name>.log next to the input file; off drops the
            // logger after one last message; any other value, null included, leaves logging as set
            // above.
            val log = initPars.readValue<String?>("log")
            if (log == "on") {
                val fileHandler = FileHandler(File(file.parent, "${file.nameWithoutExtension}.log").absolutePath)
                fileHandler.formatter = MKMFormatter()
                fileHandler.level = Level.ALL
                logger?.addHandler(fileHandler)
            } else if (log == "off") {
                logger?.info("Logger close.")
                logger = null
            }

            logger?.info("MuKip $version by Example Team.")
            this.pi.info.transfer("info.load_file")
            logger?.info("Loading $file.")

            // Set globally before reactions and species are built below; the input patterns
            // default them to 75, 400 and 50 and require positive values.
            decimalScale = initPars.readValue("decimal_precision")
            maxPrecision = initPars.readValue("max_precision")
            convergencePrecision = initPars.readValue("convergence_precision")

            //工作目录
            try {
                // file.parent is null for a bare file name; the resulting exception is swallowed
                // and no folder is added.
                val path = file.parent
                paths.add(path!!)
            } catch (_: Exception) {
            }
            //共有的参数
            Atom.atomSources.addAll(initPars.readValue("extra_atoms"))
            Molecule.moleculeSources.addAll(initPars.readValue("extra_molecules"))
            ShomateTerm.shomateGasSources.addAll(initPars.readValue("extra_shomate"))
            defaultSite = initPars.readValue("default_site")
            fixedPars = ReactionParameter()
            // Each key is matched against a ThermoDescriptor's descriptor or symbol; a key naming
            // the temperature descriptor with 300 sets fixedPars.t = 300.0, while an unmatched key
            // such as siteDensity with 1e-5 is stored as fixedPars["siteDensity"].
            for ((k, v) in initPars.readValue<Map<String, Number>>("parameter")) {
                when (ThermoDescriptor.entries.find { it.descriptor == k || it.symbol == k }) {
                    null -> fixedPars[k] = v.toDouble()
                    ThermoDescriptor.Temperature -> fixedPars.t = v.toDouble()
                    ThermoDescriptor.Pressure -> fixedPars.p = v.toDouble()
                    ThermoDescriptor.Potential -> fixedPars.u = v.toDouble()
                }
            }
            //物种、反应
            this.pi.info.transfer("info.analyse_species")
            logger?.info("Analysing species & reactions.")
            // Read before the reactions loop, so it is already set when each reaction receives
            // this model.
            defaultThermoMode = initPars.readValue("default_thermo")
            // A ReactionDisabledException thrown by a reaction's constructor arrives wrapped in an
            // InvocationTargetException as the cause; only that case is skipped, and any other
            // error aborts the load.
            for ((n, ur) in initPars.readValue<Map<String, UninitializedClass<Reaction>>>("reactions")) {
                try {
                    reactions[n] = ur.getInstance(this)
                } catch (e: Exception) {
                    if ((e.cause as? InvocationTargetException)?.targetException is ReactionDisabledException) continue
                    throw e
                }
            }
            // Species are built after all reactions; the instances returned are not kept here.
            for ((_, sr) in initPars.readValue<Map<String, UninitializedClass<Any?>>>("species")) sr.getInstance(this)
        } catch (e: Exception) {
            logger?.warning("Error while initializing reaction model!")
            logger?.warning(e.stackTraceToString())
            this.pi.error.transfer(
                version,
                e::class.java.toString(),
                e.message,
                (e as? MKMSetupException)?.type,
                e.stackTraceToString()
            )
            throw e
        }
    }

    // Custom extractors by plot key; getPointData checks these first, so a rule overrides the
    // built-in case of the same key, even when the rule returns null.
    val getPointDataRules = mutableMapOf<String, (PointInfo) -> DoubleArray?>()

    fun getPoint(gp: GridPoint): PointInfo = gridPointMap[gp] ?: throw Exception("$gp is out of range!")

    fun getPoint(mp: MapPoint): PointInfo = pointMap[mp] ?: createPoint(mp)

    fun getPointData(p: PointInfo, key: String): DoubleArray? {
        getPointDataRules[key]?.also { return it(p) }
        // Built-in keys match case-sensitively. Current density is current × siteDensity (the
        // point's parameter, else the first adsorbate site density found) × Faraday constant ×
        // 0.1; current 2.0 with siteDensity 1e-5 gives 2.0 × 1e-5 × 96485.33 × 0.1 ≈ 0.193. With
        // no parameter and no adsorbate density, firstNotNullOf throws.
        return when (key) {
            "coverage" -> p.coverage?.toDoubleArray()
            "TOF" -> p.tof?.toDoubleArray()
            "current" -> p.current?.let { doubleArrayOf(it) }
            "current density" -> p.current?.let {
                // 96485.33212331001: Faraday constant (C/mol)
                // Site density: the fixed parameter, else the site density plotTypes offers this for.
                doubleArrayOf(
                    it * (p.parameter["siteDensity"] ?: species[ADSORBATE].firstNotNullOf { a -> a.site.keys.first().density }) * 96485.33212331001 * 0.1
                )
            }

            "pressure" -> p.pressure?.toDoubleArray()
            "custom" -> {
                // Fine values of this point feed every custom expression.
                val values = solver.getFinePointValues(p)
                // One entry per custom_plot item in map order; an expression that fails to
                // evaluate gives NaN instead of aborting the whole array.
                customPlot.values.map {
                    try {
                        it.arithmetic(values, solver.expressionDictionary).toDouble()
                    } catch (_: Exception) {
                        Double.NaN
                    }
                }.toDoubleArray()
            }

            else -> throw Exception("$key is not a supported plot type.")
        }
    }

    abstract fun createPoint(gp: GridPoint): PointInfo

    // Subclass hook; getPoint(MapPoint) calls this form on a cache miss, with gp left null.
    abstract fun createPoint(mp: MapPoint, gp: GridPoint? = null): PointInfo

    // Species of the given class or any subclass of it, non-virtual only, served from
    // SpeciesManager's index.
    operator fun <T : Species> get(clazz: Class<T>): List<T> = species[clazz]

    // Live view of the grid point map, not a copy.
    fun gridPoints(): Collection<PointInfo> = gridPointMap.values

    // Maps species names to species and keeps a class index that is rebuilt lazily after set or
    // clear; the rebuild also re-sorts the entries by name.
    inner class SpeciesManager : LinkedHashMap<String, Species>() {
        /**
         * True when name order and class index are stale; only set and clear raise it, so put or
         * remove leave the index as it was.
         */
        private var modified = false
        /**
         * For each class, from a species' own class up to but not including Object, the
         * non-virtual species that are instances of it.
         */
        private val classified = mutableMapOf<Class<*>, MutableList<Species>>()

        private fun updateCache() {
            // The manager is locked for the whole rebuild.
            synchronized(this) {
                if (modified) {
                    val allEntries = this.entries
                    // Reinserting in key order makes iteration alphabetical, e.g. O*, CO*, H*
                    // become CO*, H*, O*.
                    val sortedEntries = allEntries.toList().sortedBy { (k, _) -> k }
                    this.clear()
                    for ((k, v) in sortedEntries) set(k, v)
                    classified.clear()
                    for (sp in this.values) {
                        // Species with notVirtual false stay in the map but never enter the class
                        // index.
                        if (!sp.notVirtual) continue
                        var clazz: Class<*>? = sp.javaClass
                        // A species of class C extending B is listed under C, B and each further
                        // superclass before Object.
                        while (clazz != Any::class.java) {
                            classified.getOrPut(clazz!!) { mutableListOf() }.add(sp)
                            clazz = clazz.superclass
                        }
                    }
                    // Reset last, because the clear and set calls above raised it again.
                    modified = false
                }
            }
        }

        operator fun set(key: String, value: Species) {
            super.put(key, value)
            modified = true
        }

        override fun clear() {
            super.clear()
            modified = true
        }

        override operator fun get(key: String): Species? {
            return super.get(key)
        }

        @Suppress("UNCHECKED_CAST")
        operator fun <T : Species> get(clazz: Class<T>): List<T> {
            if (modified) updateCache()
            // The cast holds because each list is keyed by a class all its members are instances
            // of; an unknown class yields an empty list.
            return classified[clazz] as? List<T> ?: emptyList()
        }

        fun getSpecies(className: String): List<Species> {
            if (modified) updateCache()
            // Matches on simple name, so when two classes share a simple name the one first in
            // index order wins.
            return classified.firstNotNullOfOrNull { (clazz, species) ->
                if (clazz.simpleName == className) species else null
            } ?: emptyList()
        }

        /**
         * These overrides only delegate to LinkedHashMap; none of them changes modified.
         */
        override fun containsValue(value: Species): Boolean {
            return super.containsValue(value)
        }

        override fun getOrDefault(key: String, defaultValue: Species): Species {
            return super.getOrDefault(key, defaultValue)
        }

        override val values: MutableCollection<Species>
            get() = super.values
        override val size: Int
            get() = super.size

        override fun containsKey(key: String): Boolean {
            return super.containsKey(key)
        }

        override fun remove(key: String): Species? {
            return super.remove(key)
        }

        override fun remove(key: String, value: Species): Boolean {
            return super.remove(key, value)
        }

        override val keys: MutableSet<String>
            get() = super.keys
        override val entries: MutableSet<MutableMap.MutableEntry<String, Species>>
            get() = super.entries
    }

    // Each pattern names an input key the constructor reads, with its default and allowed values,
    // e.g. temperature must be above 0 K and pressure at least 0 bar.
    companion object : ComponentInstance<ReactionModel>(ReactionModel::class.java) {
        override val values =
            listOf<InputPattern<*>>(
                StringChoicesPattern("log", nullable = true, defaultValue = null, "on", "off", null),
                IntPattern("decimal_precision", nullable = true, defaultValue = 75, { it > 0 }, "[0, +\u221e)"),
                IntPattern("max_precision", nullable = true, defaultValue = 400, { it > 0 }, "[0, +\u221e)"),
                IntPattern("convergence_precision", nullable = true, defaultValue = 50, { it > 0 }, "[0, +\u221e)"),
                TypedArrayPattern(
                    "extra_atoms", nullable = true, emptyList<String>(),
                    StringPattern("extra_atom", false, null), "String", true
                ),
                TypedArrayPattern(
                    "extra_molecules", nullable = true, emptyList<String>(),
                    StringPattern("extra_molecule", false, null), "String", true
                ),
                TypedArrayPattern(
                    "extra_shomate", nullable = true, emptyList<String>(),
                    StringPattern("extra_atom", false, null), "String", true
                ),
                RegexPattern(
                    "default_site", nullable = true, defaultValue = "s",
                    pattern = Pattern.compile("[a-z]+"), info = "use only lowercase letters"
                ),
                TypedMapPattern(
                    "parameter",
                    nullable = true,
                    emptyMap<String, Any>(),
                    DoublePattern("*", false, null),
                    special = arrayOf(
                        DoublePattern("temperature", false, null, { it > 0.0 }, "(0.0, +\u221e)", "K"),
                        DoublePattern("pressure", false, null, { it >= 0.0 }, "[0.0, +\u221e)", "bar")
                    )
                ),
                TypedMapPattern(
                    "default_thermo",
                    nullable = true,
                    emptyMap<String, Any>(),
                    EnumClassPattern("*", false, null, type = Thermodynamics::class.java)
                ),
                TypedMapPattern(
                    "species",
                    nullable = true,
                    emptyMap<String, Any>(),
                    ComponentInputPattern(
                        "species", false, null,
                        type = SpeciesAttributes::class.java, defaultClass = SpeciesAttributes::class.java
                    )
                ),
                TypedMapPattern(
                    "reactions",
                    nullable = true,
                    emptyMap<String, Any>(),
                    ComponentInputPattern("reaction", false, null, type = Reaction::class.java, defaultClass = Reaction::class.java)
                ),
                TypedMapPattern("custom_plot", nullable = true, emptyMap<String, Any>(), AlgebraExpressionPattern("custom_plot_item", false, null))
            )

    }
}
