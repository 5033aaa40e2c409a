/*
 * Builds a microkinetic model from parsed JSON input by creating its mapper, readers, solver,
 * guessers, scaler, modifiers and writers in that order, then building one point per mapper grid
 * on all available processors. After construction, the model saves per-point solution bytes from
 * the mapper to a binary data file beside the input, and reads them back. It also derives
 * vacancies, selectivities and plot item names from points. Pathway search grows reaction lists
 * from the reactant side and the product side until a pair reaches the same net final state, then
 * joins them by reversing the product side.
 */
package com.misaria.mukip.components.model

import com.misaria.mukip.file2JsonObject
import com.misaria.mukip.readByteArray
import com.misaria.mukip.algebra.big_decimal_math.times
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.components.ComponentsLoader
import com.misaria.mukip.components.guesser.Guesser
import com.misaria.mukip.components.mapper.Mapper
import com.misaria.mukip.components.mapper.task.MultiThreadTask
import com.misaria.mukip.components.modifier.Modifier
import com.misaria.mukip.components.reaction.Reaction
import com.misaria.mukip.components.reader.Reader
import com.misaria.mukip.components.scaler.Scaler
import com.misaria.mukip.components.solver.Solver
import com.misaria.mukip.components.writer.Writer
import com.misaria.mukip.exception.MKMSetupException
import com.misaria.mukip.jpype.PyInteraction
import com.misaria.mukip.misc.ReactionParameter
import com.misaria.mukip.misc.ThermoDescriptor
import com.misaria.mukip.misc.input_pattern.ComponentInputPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.RegexPattern
import com.misaria.mukip.misc.input_pattern.TypedArrayPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import com.misaria.mukip.misc.json5.Json5
import com.misaria.mukip.point.GridPoint
import com.misaria.mukip.point.MapPoint
import com.misaria.mukip.point.PointInfo
import com.misaria.mukip.point.point_data.PointData
import com.misaria.mukip.reaction.ReactionPathway
import com.misaria.mukip.species.ADSORBATE
import com.misaria.mukip.species.FLUID
import com.misaria.mukip.species.GAS
import com.misaria.mukip.species.Gas
import com.misaria.mukip.species.MoleculeSpecies
import com.misaria.mukip.species.SITE
import com.misaria.mukip.species.Site
import com.misaria.mukip.species.Species

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The constructor is private, so instances come only from the companion's reactionModel factories,
 * which turn JSON into an UninitializedClass through genClass and forward path as filePath to
 * ReactionModel.
 */
class KineticModel private constructor(initPars: UninitializedClass<KineticModel>, filePath: String, pi: PyInteraction):
    ReactionModel(initPars,filePath,pi){
    /**
     * Serves as this type's component descriptor: values lists the accepted input keys, and the
     * factories below pass JSON through genClass to get the initializer the constructor reads.
     */
    companion object: ComponentInstance<KineticModel>(KineticModel::class.java) {
        /**
         * Adds these keys to ReactionModel.values: mapper, solver and scaler each take one
         * component, while reader, guesser, selectivity_tracking, modifier and writer take arrays
         * that default to empty; tracked atoms must match [A-Z][a-z]*, e.g. C or Cl.
         */
        override val values: List<InputPattern<*>> = nAddMultiR(
            ReactionModel.values,
            arrayOf(
                ComponentInputPattern(
                    "mapper",false,null,
                    Mapper::class.java
                ),
                TypedArrayPattern(
                    "reader",
                    nullable = true,
                    defaultValue = listOf<UninitializedClass<Reader>>(),
                    pattern = ComponentInputPattern(
                        "reader",false,null,
                        Reader::class.java
                    ),
                    typeName = "Reader",allowSingle = true
                ),
                ComponentInputPattern(
                    "solver",false,null,
                    Solver::class.java
                ),
                TypedArrayPattern(
                    "guesser",
                    nullable = true,
                    defaultValue = listOf<UninitializedClass<Guesser>>(),
                    pattern = ComponentInputPattern(
                        "guesser",false,null,
                        Guesser::class.java
                    ),
                    typeName = "Guesser",allowSingle = true
                ),
                ComponentInputPattern(
                    "scaler",false,null,
                    Scaler::class.java
                ),
                TypedArrayPattern(
                    "selectivity_tracking",
                    nullable = true,
                    defaultValue = listOf<String>(),
                    pattern = RegexPattern(
                        "selective_atom",false,null,Pattern.compile("[A-Z][a-z]*"),
                        "not a valid atom symbol."
                    ),
                    typeName = "String",allowSingle = true
                ),
                TypedArrayPattern(
                    "modifier",
                    nullable = true,
                    defaultValue = listOf<UninitializedClass<Modifier>>(),
                    pattern = ComponentInputPattern(
                        "modifier",false,null,
                        Modifier::class.java
                    ),
                    typeName = "Modifier",allowSingle = true
                ),
                TypedArrayPattern(
                    "writer",
                    nullable = true,
                    defaultValue = listOf<UninitializedClass<Writer>>(),
                    pattern = ComponentInputPattern(
                        "writer",false,null,
                        Writer::class.java
                    ),
                    typeName = "Writer",allowSingle = true
                )
            )
        )
        /**
         * Describes a microkinetic_model component whose declared type is ReactionModel and whose
         * concrete class is KineticModel.
         */
        val pattern = ComponentInputPattern(
            "microkinetic_model", false, null,
            ReactionModel::class.java, KineticModel::class.java
        )

        /**
         * Builds from an already parsed JSON object; a caller may pass its own PyInteraction to
         * receive progress and error reports.
         */
        fun reactionModel(j: JsonObject, path: String, pi: PyInteraction = PyInteraction()): KineticModel =
            KineticModel(genClass(j), path, pi)

        /**
         * Reads and parses the file at path, then builds with a fresh PyInteraction.
         */
        fun reactionModel(path: String): KineticModel =
            KineticModel(genClass(file2JsonObject(File(path))), path, PyInteraction())

        /**
         * Same as the path overload, but the model records the file's absolute path.
         */
        fun reactionModel(file: File): KineticModel {
            val uc = genClass(file2JsonObject(file))
            return KineticModel(uc, file.absolutePath, PyInteraction())
        }

        /**
         * Parses jsonContent as JSON5 text, so JSON5 syntax is accepted; path is only forwarded
         * and is not read here.
         */
        fun reactionModel(jsonContent: String, path: String, pi: PyInteraction = PyInteraction()): KineticModel =
            KineticModel(genClass(Json5.parseToJson5Element(jsonContent).jsonObject), path, pi)
    }

    /**
     * Same directory and base name as file with a .dat extension, e.g. a file named model.json5
     * gives model.dat; saveData writes it and loadData reads it.
     */
    val dataFile = File(file.parentFile, "${file.nameWithoutExtension}.dat")
    var reader: MutableList<Reader> = mutableListOf()
    val guessers: MutableList<Guesser> = mutableListOf()
    /**
     * Has no initializer, so it must be assigned in init before anything reads it.
     */
    var scaler: Scaler
    val modifiers: MutableList<Modifier> = mutableListOf()
    val writers: MutableList<Writer> = mutableListOf()
    //用于选择性追踪
    val selectivityAtom: List<String>
    /**
     * Pairs of a fluid's index in species[FLUID] and its total count of tracked atoms. Null when
     * no atoms are tracked, so the selectivity plot type in getItem needs selectivity_tracking.
     */
    val selectivityMap: List<Pair<Int, Int>>?
    //较为简单延后载入
    var lateInitialFunctions: MutableList<()->Unit> = mutableListOf()
    /**
     * Per-key overrides for getItem; a rule found here wins over the built-in plot types.
     */
    var getItemRules: MutableMap<String, ()->List<String>> = mutableMapOf()

    /**
     * Order matters: the mapper must come first because the grid loop reads mapper.grids and
     * createPoint uses it, and the solver must exist before createPoint calls buildPointConstants.
     * Any exception is logged, then reported through pi.error with its setup type when it is an
     * MKMSetupException. It is rethrown so construction fails.
     */
    init {
        try {
            pi.info.transfer("info.analyse_species")
            logger?.info("Analysing species & reactions.")
            mapper = initPars.readValue<UninitializedClass<Mapper>>("mapper").getInstance(this)
            pi.info.transfer("info.parse_input_file")
            reader.addAll(initPars.readValue<List<UninitializedClass<Reader>>>("reader").map { it.getInstance(this) })
            pi.info.transfer("info.solver_compile")
            logger?.info("Compiling solver...")
            solver = initPars.readValue<UninitializedClass<Solver>>("solver").getInstance(this)
            guessers.addAll(initPars.readValue<List<UninitializedClass<Guesser>>>("guesser").map { it.getInstance(this) })
            scaler = initPars.readValue<UninitializedClass<Scaler>>("scaler").getInstance(this)
            selectivityAtom = initPars.readValue("selectivity_tracking")
            //流体序号与其所含追踪原子数，仅保留含追踪原子的流体
            selectivityMap = if (selectivityAtom.isNotEmpty()) {
                // Example: tracking [C, O] over fluids CO, H2, CO2 gives sums 2, 0 and 3, so the
                // filter keeps [(0, 2), (2, 3)] and drops H2.
                species[FLUID].mapIndexed { i, f ->
                    i to selectivityAtom.sumOf { atom -> f.composition[atom] ?: 0 }
                }.filter { it.second > 0 }
            } else {
                null
            }
            modifiers.addAll(initPars.readValue<List<UninitializedClass<Modifier>>>("modifier").map { it.getInstance(this) })
            writers.addAll(initPars.readValue<List<UninitializedClass<Writer>>>("writer").map { it.getInstance(this) })
            // Placed after writers are added, so every callback sees the complete set of
            // components.
            lateInitialFunctions.forEach { it() }
            pi.info.transfer("info.initialize_grids")
            logger?.info("Initializing grid points...")
            //多线程创建网格点
            val gridPointMapT = mutableMapOf<GridPoint, PointInfo>()
            val lock = Any()
            // One worker per available processor. Each takes the next grid index from the shared
            // counter, so every grid index is claimed once regardless of thread timing.
            val threadNumber = Runtime.getRuntime().availableProcessors()
            val size = mapper.grids.size
            val index = AtomicInteger(0)
            val countFinished = AtomicInteger(0)
            // Starts the progress display before any point exists.
            pi.progress.transfer(1, 0)
            val hasPendingChange = AtomicBoolean(false)
            // While workers run, the monitor action reports countFinished out of size. The final
            // action reports completion. Each worker sets hasPendingChange after every point,
            // which marks a new count to report.
            val task = MultiThreadTask(
                List(threadNumber) {
                    Runnable {
                        while (true) {
                            val taskIndex = index.getAndIncrement()
                            // Indices at or past size are discarded, so extra increments by other
                            // workers do no harm.
                            if (taskIndex >= size) return@Runnable
                            val g = mapper.grids[taskIndex]
                            val p = createPoint(g)
                            // createPoint runs outside the lock so points are built in parallel;
                            // only the two map insertions are serialized.
                            synchronized(lock) {
                                gridPointMapT[g] = p
                                pointMap[p.mapPoint] = p
                            }
                            countFinished.incrementAndGet()
                            hasPendingChange.set(true)
                        }
                    }
                },
                finalAction = { pi.progress.transfer(size, size) },
                monitorAction = { pi.progress.transfer(size, countFinished.get()) },
                hasPendingChange = hasPendingChange
            )
            // The copy below needs every grid present in gridPointMapT, since a missing entry
            // throws on the !! access.
            task.start()
            mapper.grids.forEach {
                gridPointMap[it] = gridPointMapT[it]!!
            }
            pi.info.transfer("info.init_done")
            logger?.info("Reaction model initialization done.")
        } catch (e: Exception) {
            logger?.warning("Error while initializing reaction model!")
            logger?.warning(e.stackTraceToString())
            pi.error.transfer(
                version,
                e::class.java.toString(),
                e.message,
                if (e is MKMSetupException) e.type else null,
                e.stackTraceToString()
            )
            throw e
        }
        // Registered after setup succeeds; selectivity is computed on request from a point's tof
        // through getSelectivity, giving null when the point has no tof.
        getPointDataRules["selectivity"] = {
            getSelectivity(it.tof?.toDoubleArray())
        }
    }

    /**
     * Writes to a new temporary file first and replaces dataFile only after the write succeeds, so
     * a failed save leaves the previous data file in place.
     */
    fun saveData() {
        logger?.info("Saving.")
        //生成暂存文件
        var i: Int = 0
        // Picks the first unused numeric suffix, e.g. model.dat_0, or model.dat_1 when model.dat_0
        // already exists.
        while (File("${dataFile.absolutePath}_$i").exists())
            i++
        val tempFile = File("${dataFile.absolutePath}_$i")
        tempFile.createNewFile()
        try {
            logger?.fine("Write data to $tempFile.")
            // Each remaining entry is a point index with its byte array; null entries from the
            // mapper are dropped before counting.
            val data = mapper.outputData()
                .mapNotNull { it }
            FileOutputStream(tempFile).use { os ->
                val dos = DataOutputStream(os)
                try {
                    // Layout: UTF header, then the negated number of pointDataMap entries with one
                    // key and class-name UTF pair each, then the point count and, per point, its
                    // byte length, its index and the raw bytes. Writing -3 for three entries lets
                    // loadData tell this layout from one that starts directly with a point count.
                    dos.writeUTF("MuKiP-MKM-Data")
                    dos.writeInt(-pointDataMap.size)
                    pointDataMap.forEach { (k, v) ->
                        dos.writeUTF(k)
                        dos.writeUTF(v.name)
                    }
                    dos.writeInt(data.size)
                    data.forEach { (p, b) ->
                        dos.writeInt(b.size)
                        dos.writeInt(p)
                        dos.write(b)
                    }
                } catch (e: Exception) {
                    logger?.severe("Error while saving!")
                    logger?.warning(e.stackTraceToString())
                    pi.info.transfer("info.save_failed")
                    // Returns before the rename step, so dataFile is not replaced and
                    // save_complete is not reported.
                    return
                } finally {
                    os.close()
                }
            }
            // If an existing dataFile cannot be deleted, the new data stays in the temporary file
            // whose name is logged.
            if ((dataFile.exists() && !dataFile.delete())) {
                logger?.severe("Failed deleting existing datafile $dataFile! The data are saved to $tempFile")
            } else {
                logger?.fine("Moving temporary file to $dataFile.")
                tempFile.renameTo(dataFile)
            }
            logger?.info("Saving complete.")
            pi.info.transfer("info.save_complete")
        } catch (e: Exception) {
            logger?.severe("Error while saving!")
            logger?.warning(e.stackTraceToString())
            pi.info.transfer("info.save_failed")
        }
    }

    /**
     * Reads the header with a short-lived DataInputStream, then chooses a decoder by header. The
     * file stream is wrapped in NoCloseInputStream, so closing the header reader or a decoder does
     * not close the file before the body is read.
     */
    fun loadData() {
        pi.info.transfer("info.load_data")
        //open the file
        FileInputStream(dataFile).use { fis ->
            val input = NoCloseInputStream(fis)
            // The file is opened before this try, so a missing dataFile throws to the caller
            // instead of being logged.
            try {
                //Magic Header
                val mkmHeader = DataInputStream(input).use { dis ->
                    return@use dis.readUTF()
                }
                // The two Zipped headers and MuKiPData and MuKiPDataMP go to mapper.inputDataOld,
                // with the flag true only for the MP variants; MuKiP-MKM-Data is the layout
                // saveData writes. A header matching no branch reads nothing further.
                when (mkmHeader) {
                    "MuKiPDataMPZipped" -> {
                        // Decompression starts right after the header bytes, so only the body is
                        // gzip-compressed.
                        DataInputStream(GZIPInputStream(input)).use { dis ->
                            mapper.inputDataOld(dis, true)
                        }
                    }
                    "MuKiPDataZipped" -> {
                        DataInputStream(GZIPInputStream(input)).use { dis ->
                            mapper.inputDataOld(dis, false)
                        }
                    }
                    "MuKiP-MKM-Data" -> {
                        DataInputStream(input).use { dis ->
                            val size1 = dis.readInt()
                            // A negative first int means a table of -size1 key and class-name
                            // pairs follows, then the real point count; a non-negative value is
                            // the point count itself.
                            val size: Int =
                                if (size1 < 0) {
                                    for(i in 0 until -size1) {
                                        val k = dis.readUTF()
                                        // A class name that ComponentsLoader does not resolve
                                        // gives null and is skipped, but its bytes are still
                                        // consumed, so later records stay aligned.
                                        val v = ComponentsLoader.getClass(PointData::class.java, dis.readUTF())
                                        if(v != null){
                                            pointDataMap[k] = v
                                        }
                                    }
                                    dis.readInt()
                                }else{
                                    size1
                                }
                            // Each record is read as length, point index, then exactly that many
                            // bytes, mirroring the order saveData writes.
                            val data = Array(size) {
                                val size2 = dis.readInt()
                                val p = dis.readInt()
                                val b = readByteArray(dis, size2)
                                return@Array p to b
                            }
                            mapper.inputData(data)
                        }
                    }
                    "MuKiPData" -> {
                        DataInputStream(input).use { dis ->
                            mapper.inputDataOld(dis, false)
                        }
                    }
                    "MuKiPDataMP" -> {
                        DataInputStream(input).use { dis ->
                            mapper.inputDataOld(dis, true)
                        }
                    }
                }
                pi.info.transfer("info.load_complete")
            } catch (e: Exception) {
                // Errors are only logged: nothing is rethrown and load_complete is not reported.
                logger?.warning(e.stackTraceToString())
            } finally {
                input.close()
            }
        }
    }

    /**
     * For each site, free amount = site total minus the sum over adsorbates on it of coverage
     * times sites used, computed in BigDecimal. E.g. total 1, with coverages 0.3 on one site and
     * 0.1 on two sites, gives 1 - 0.3 - 0.2 = 0.5. Coverage is indexed in species[ADSORBATE]
     * order. Returns null when the point has no coverage.
     */
    fun calcVacancy(p: PointInfo): Map<String, Double>? {
        val cvg = p.coverage ?: return null
        return species[SITE]
            .associate { s ->
                var c: BigDecimal = BigDecimal(s.total.toString())
                species[ADSORBATE].forEachIndexed { i, ads ->
                    if (ads.site.containsKey(s)) {
                        c = c.subtract(cvg[i].times(ads.site[s]!!))
                    }
                }
                s.name to c.toDouble()
            }
    }

    fun reactionPathway(): ReactionPathway = ReactionPathway(this)

    /**
     * Parses expr as a reaction on this model and uses its two sides as reactant and product gas
     * counts. Every species on either side must be a Gas with an Int coefficient, or the cast
     * throws; any failure is reported through pi.error and rethrown.
     */
    fun getReactionPathway(expr: String): List<ReactionPathway> {
        try {
            val r = Reaction(expr, this, false)
            val mapIS = mutableMapOf<Gas, Int>()
            val mapFS = mutableMapOf<Gas, Int>()
            r.initialState.forEach { mapIS[it.first as Gas] = it.second as Int }
            r.finalState.forEach { mapFS[it.first as Gas] = it.second as Int }
            return getReactionPathway(mapIS, mapFS)
        } catch (e: Exception) {
            logger?.severe("Error while getting reaction path!")
            logger?.severe(e.stackTraceToString())
            pi.error.transfer(
                version,
                e::class.java.toString(),
                e.message,
                if (e is MKMSetupException ) e.type else null,
                e.stackTraceToString()
            )
            throw e
        }
    }

    /**
     * Seeds the reactant side with one pathway holding every adsorption of the reactants, and the
     * product side likewise for the products. Each round then grows one side by one reaction and
     * tries to join every pair. It stops at the first round with a join, or when a side cannot
     * grow, so the result may be empty.
     */
    fun getReactionPathway(reactants: Map<Gas, Int>, product: Map<Gas, Int>): List<ReactionPathway> {
        val iSide: MutableList<ReactionPathway> = mutableListOf()
        val fSide: MutableList<ReactionPathway> = mutableListOf()
        val ads: MutableList<Pair<Reaction, Boolean>> = mutableListOf()
        val dsp: MutableList<Pair<Reaction, Boolean>> = mutableListOf()
        //查找可能的反应
        val gasReactions: MutableList<Reaction> = mutableListOf()//涉及气体的反应
        val solidReactions: MutableList<Reaction> = mutableListOf()//不涉及气体的反应
        // Only reactions with a gas on either side are used below to seed the two sides.
        reactions.forEach { (_, r) ->
            if (r.initialState.any { it.first is Gas } || r.finalState.any { it.first is Gas })
                gasReactions.add(r)
            else
                solidReactions.add(r)
        }
        // Each gas reaction is tried in both directions against both maps, so a desorption such as
        // A* -> A + * can seed adsorption by being added in reverse.
        gasReactions.forEach { r ->
            doAdsorption(true, reactants, r, ads)
            doAdsorption(false, reactants, r, ads)
            doAdsorption(true, product, r, dsp)
            doAdsorption(false, product, r, dsp)
        }
        // Each side starts as a single pathway holding all of its adsorptions.
        iSide.add(ReactionPathway(this).also { p ->
            ads.forEach { r ->
                p.addReaction(r.first, r.second)
            }
        })
        fSide.add(ReactionPathway(this).also { p ->
            dsp.forEach { r ->
                p.addReaction(r.first, r.second)
            }
        })
        val paths = HashSet<ReactionPathway>()
        //查找路径
        iSide.forEach { ip -> fSide.forEach { fp -> addPath(paths, ip, fp) } }
        // Grows the reactant side first, joins, then grows the product side and joins again; step
        // returning true means that side has no new pathway, which ends the search.
        while (paths.isEmpty()) {
            if (step(iSide)) break
            iSide.toList().forEach { ip ->
                fSide.toList().forEach { fp ->
                    addPath(paths, ip, fp)
                }
            }
            if (paths.isNotEmpty())
                break
            else if (step(fSide))
                break
            iSide.toList().forEach { ip ->
                fSide.toList().forEach { fp ->
                    addPath(paths, ip, fp)
                }
            }
            if (paths.isNotEmpty())
                break
        }
        return paths.toList()
    }

    /**
     * Maps each species entry to a weight. With selection on and atoms tracked, the weight is the
     * count of tracked atoms; otherwise it is the total atom count. Non-molecular species get 0.
     * E.g. CO2 weighs 1 when tracking [C] and 3 otherwise.
     */
    fun getSpeciesSelectivityWeight(selection: Boolean): Map<String, Int>? {
        return if (selection && selectivityAtom.isNotEmpty()) {
            species.mapValues { (_, sp) ->
                if (sp is MoleculeSpecies) {
                    val c = sp.composition
                    selectivityAtom.sumOf { c[it] ?: 0 }
                } else {
                    0
                }
            }
        } else {
            species.mapValues { (_, sp) ->
                if (sp is MoleculeSpecies) sp.composition.values.sum() else 0
            }
        }
    }

    /**
     * 关闭Logger的所有handler
     */
    fun closeLogger(){
        // Closes each handler attached to the logger; a null logger does nothing.
        logger?.handlers?.forEach {
            it.close()
        }
    }

    /**
     * The mapper turns the grid point into map coordinates, but parameters are still read from the
     * grid point.
     */
    override fun createPoint(gp: GridPoint): PointInfo = createPoint(mapper.mapPoint(gp),gp)
    /**
     * Prefers grid coordinates when a grid point is given and otherwise reads map coordinates; the
     * solver then adds its constants to the finished point.
     */
    override fun createPoint(mp: MapPoint, gp: GridPoint?): PointInfo{
        val parameter = if(gp != null){
            getParameters(gp)
        }else{
            getParameters(mp)
        }
        val p = PointInfo(this, mp, gp, parameter)
        solver.buildPointConstants(p)
        return p
    }
    /**
     * Starts from fixedPars.copy() and, for axis i, sets the descriptor's value at index gp[i].
     * E.g. a Temperature axis with values [300, 400] and gp[i] = 1 sets both its symbol and t to
     * 400; Pressure and Potential set p and u the same way.
     */
    fun getParameters(gp: GridPoint): ReactionParameter{
        val t = fixedPars.copy()
        mapper.descriptors.forEachIndexed { i, d ->
            val v = d[gp[i]].toDouble()
            if(d.descriptor is ThermoDescriptor)
                t.set(d.descriptor.symbol, v)
            if(d.descriptor is ThermoDescriptor){
                t.set(d.descriptor.symbol, v)
                when(d.descriptor){
                    ThermoDescriptor.Temperature -> t.t = v
                    ThermoDescriptor.Pressure -> t.p = v
                    ThermoDescriptor.Potential -> t.u = v
                }
            }
            if(d.descriptor is ThermoDescriptor){
                t.set(d.descriptor.symbol, v)
            }else{
                t.set(d.descriptor.descriptor, v)
            }
            t.set(d.descriptor.descriptor, v)
        }
        return t
    }
    /**
     * Same as the grid overload, but indexes each descriptor with the map point's coordinates.
     */
    fun getParameters(mp: MapPoint): ReactionParameter{
        val t = fixedPars.copy()
        mapper.descriptors.forEachIndexed { i, d ->
            val v = d[mp[i]].toDouble()
            if(d.descriptor is ThermoDescriptor){
                t.set(d.descriptor.symbol, v)
                when(d.descriptor){
                    ThermoDescriptor.Temperature -> t.t = v
                    ThermoDescriptor.Pressure -> t.p = v
                    ThermoDescriptor.Potential -> t.u = v
                }
            }
            if(d.descriptor is ThermoDescriptor){
                t.set(d.descriptor.symbol, v)
            }else{
                t.set(d.descriptor.descriptor, v)
            }
        }
        return t
    }

    //返回绘图类型对应的条目名称
    fun getItem(key: String): List<String>{
        // Checks getItemRules first, then built-in plot types. Coverage, TOF and pressure list the
        // names of adsorbates, fluids and gases, and selectivity lists only the fluids kept in
        // selectivityMap. Other keys go to the first modifier that returns items; if none does, an
        // exception is thrown.
        return getItemRules[key]?.let { it() }?:when(key){
            "current" -> listOf("current")
            "current density" -> listOf("current density")
            "coverage" -> species[ADSORBATE].map { it.name }
            "TOF" -> species[FLUID].map { it.name }
            "pressure" -> species[GAS].map { it.name }
            "selectivity" -> selectivityMap!!.map {
                species[FLUID][it.first].name
            }
            "custom" -> customPlot.keys.toList()
            else -> {
                modifiers.firstNotNullOfOrNull {
                    it.getPlotTypeItems(key)
                }?: throw Exception("${key} is a not supported plot type.")
            }
        }
    }

    /**
     * Returns one share per selectivityMap entry, in its order: each kept fluid's positive TOF
     * times its tracked-atom count, divided by the sum. E.g. entries (0, 1) and (2, 2) with tof[0]
     * = 3 and tof[2] = 1.5 give rates 3 and 3, so shares 0.5 and 0.5. A non-positive TOF counts as
     * 0.
     */
    fun getSelectivity(tof: DoubleArray?): DoubleArray?{
        return if(tof == null){
            null
        }else{
            selectivityMap?.let {
                val rate = it.map { (i,n) ->
                    if(tof[i] > 0){
                        n * tof[i]
                    }else{
                        0.0
                    }
                }
                val total = rate.sum()
                DoubleArray(rate.size) { j -> rate[j] / total }
            }
        }
    }

    //尝试吸附
    private fun doAdsorption(
        direction: Boolean, set: Map<Gas, Int>, r: Reaction,
        target: MutableList<Pair<Reaction, Boolean>>
    ) {
        // Counts how often r, run in the given direction, consumes a gas from set. The chosen side
        // must hold exactly one non-site species, and it must be a key of set. A count not
        // divisible by its coefficient throws; otherwise (r, direction) is appended
        // count/coefficient times. E.g. 4 H2 with coefficient 2 appends it twice.
        val state = if (direction) r.initialState else r.finalState
        val speciesNotSite = state.filter { it.first !is Site }
        if (speciesNotSite.size == 1 && set.containsKey(speciesNotSite[0].first)) {
            val gas = speciesNotSite[0].first
            if (set[gas]!! % speciesNotSite[0].second != 0) throw Exception(
                "There are ${set[gas]} ${gas.name} in reactants, " +
                        "but they adsorb ${speciesNotSite[0].second} at a time."
            )
            repeat(set[gas]!! / speciesNotSite[0].second) {
                target.add(r to direction)
            }
        }
    }

    private fun containInState(
        direction: Boolean,
        set: Map<Species, Int>,
        r: Reaction
    ): Boolean {
        // True when every non-site species on the chosen side of r is in set with at least its
        // coefficient, so r could run from that composition; sites are not checked.
        val state = if (direction) r.initialState else r.finalState
        state.filter { it.first !is Site }
            .forEach {
                val sp = it.first
                val i = it.second
                if (!set.containsKey(sp) || set[sp]!! < i) return false
            }
        return true
    }

    /**
     * 如果已经没有可用反应可以添加到反应路径中则返回true
     */
    private fun step(side: MutableList<ReactionPathway>): Boolean {
        // Extends each pathway by one reaction, in every direction whose non-site inputs are
        // covered by the pathway's totalFS. A reaction already in the pathway is only tried in its
        // existing direction. A new pathway is dropped when an earlier kept one has the same
        // totalFS and reactionMap. With nothing new, side stays unchanged and true is returned;
        // otherwise side is replaced.
        val newAds = mutableListOf<ReactionPathway>()
        //尝试添加反应
        for (path: ReactionPathway in side) {
            val rList: MutableList<Pair<Reaction, Boolean>> = path.reactions
            val cpn: Map<Species, Int> = path.totalFS
            val rSet = rList.map { it.first }
            reactions.forEach { (_, r) ->
                var bf: Boolean = false
                var br: Boolean = false
                //已存在的反应仅沿原方向进行
                if (rSet.contains(r))
                    // The index comes from rSet, so a reaction listed more than once uses the
                    // direction of its first occurrence.
                    if (rList[rSet.indexOf(r)].second)//前进
                        bf = containInState(true, cpn, r)
                    else //逆向
                        br = containInState(false, cpn, r)
                else {
                    bf = containInState(true, cpn, r)
                    br = containInState(false, cpn, r)
                }
                if (bf) newAds.add(path.clone().addReaction(r, true))
                if (br) newAds.add(path.clone().addReaction(r, false))
            }
        }
        //去除重复并将新路径放回side
        val set = ArrayList<ReactionPathway>()
        newAds.forEach { build ->
            val result: Map<Species, Int> = build.totalFS
            val eq: MutableList<ReactionPathway> = ArrayList()
            set.forEach {
                if (it.totalFS == result) eq.add(it)
            }
            if (eq.isNotEmpty()) {
                var repeat = false
                val rMap: Map<Reaction, Int> = build.reactionMap
                eq.forEach {
                    if (it.reactionMap == rMap) repeat = true
                }
                if (!repeat) set.add(build)
            } else set.add(build)
        }
        if (set.isEmpty()) return true
        side.clear()
        side.addAll(set)
        return false
    }

    private fun addPath(
        paths: HashSet<ReactionPathway>,
        ip: ReactionPathway,
        fp: ReactionPathway
    ) {
        //如果无法组合获取完整反应路径
        if (ip.totalFS != fp.totalFS) return
        //避免类似于a = b 与 b = a的组合
        fp.reactions.forEach { (rf, bf) ->
            ip.reactions.forEach { (ri, bi) ->
                if (rf == ri && bf == bi) return
            }
        }
        // Pairs were skipped above when their final states differ or when they share a reaction in
        // the same direction. The product side was grown forward from the products, so its
        // reactions are appended last-first with flipped direction, leading from the shared state
        // to the products.
        val path = ip.clone()
        for (i in fp.reactions.indices.reversed()) {
            path.addReaction(fp.reactions[i].first, !fp.reactions[i].second)
        }
        // paths is a HashSet, so pathways that are equal under ReactionPathway's equals are kept
        // only once.
        paths.add(path)
    }
    /**
     * close does nothing, so a wrapping stream can be closed without closing out. The array writes
     * and flush go straight to out instead of FilterOutputStream's byte-by-byte array write.
     */
    class NoCloseOutputStream(out: OutputStream): FilterOutputStream(out){
        override fun close() {
        }

        override fun write(b: ByteArray) {
            out.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
        }

        override fun flush() {
            out.flush()
        }
    }
    /**
     * close does nothing, so loadData can close the header reader and each decoder without closing
     * the file; array reads go directly to the wrapped stream.
     */
    class NoCloseInputStream(input: InputStream): FilterInputStream(input){
        override fun close() {
        }

        override fun read(b: ByteArray): Int {
            return `in`.read(b)
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            return `in`.read(b, off, len)
        }
    }
}
