/*
 * Holds a reaction model's per-point results in one name-keyed map of PointData, with typed
 * properties that read and write fixed keys in that same map. savePoint streams the map point,
 * then one tagged record per entry, then an end marker. loadPoint consumes tagged records and
 * appends them to the map, resolving each named record's class through the model's pointDataMap.
 * Species energies come from constants under keys of the form G[species].
 */
package com.misaria.mukip.point

import com.misaria.mukip.readBDVector
import com.misaria.mukip.algebra.big_algebra.BDVector
import com.misaria.mukip.components.ComponentsLoader
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.misc.ReactionParameter
import com.misaria.mukip.point.point_data.BDVectorData
import com.misaria.mukip.point.point_data.DoubleData
import com.misaria.mukip.point.point_data.PointData
import com.misaria.mukip.species.Species
import java.io.DataInputStream
import java.io.DataOutputStream

/** Information for all types of points. */
class PointInfo(
    val model: ReactionModel,
    val mapPoint: MapPoint,
    val gridPoint: GridPoint?,
    val parameter: ReactionParameter,
) {
    /**
     * Backing store for every entry, including the typed properties below; its insertion order
     * sets the order of records written by savePoint.
     */
    private val pointData = mutableMapOf<String, PointData>()
    /**
     * Numeric constants of this point, keyed by strings such as G[name]; getEnergyList and
     * speciesEnergyInfo read the G[...] entries.
     */
    val constants = mutableMapOf<String, Number>()

    private var speciesEnergyInfo: SpeciesEnergyInfo? = null
    private var solved = false // Flag indicating whether the point is solved or not.

    /**
     * Set a PointData entry. Do not reuse a PointData instance among different points!
     */
    fun setPointData(name: String, e: PointData) {
        pointData[name] = e
    }

    /**
     * Get PointData entry, return null if not exists.
     */
    operator fun get(name: String): PointData? {
        return pointData[name]
    }

    /**
     * Get PointData entry, return null if not exists.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : PointData> getPointData(name: String): T? {
        // T is erased, so the cast only checks for PointData; a wrong T shows up as a
        // ClassCastException where the caller uses the result.
        return pointData[name] as? T
    }

    /**
     * Get a read-only view of all PointData entries.
     */
    val allPointData: Map<String, PointData>
        get() = pointData

    /**
     * Remove a PointData entry and return it, return null if not exists.
     */
    fun removePointData(name: String): PointData? {
        return pointData.remove(name)
    }


    /**
     * Each typed property is a view over a fixed key in pointData. Assigning null removes the
     * entry, and any other value stores a fresh wrapper, so these values are saved as ordinary
     * named records.
     */
    var coverage: BDVector?
        get() = getPointData<BDVectorData>("coverage")?.value
        set(value) {
            if (value != null) setPointData("coverage", BDVectorData(value))
            else removePointData("coverage")
        }
    var tof: BDVector?
        get() = getPointData<BDVectorData>("tof")?.value
        set(value) {
            if (value != null) setPointData("tof", BDVectorData(value))
            else removePointData("tof")
        }
    var current: Double?
        get() = getPointData<DoubleData>("current")?.value
        set(value) {
            if (value != null) setPointData("current", DoubleData(value))
            else removePointData("current")
        }

    var pressure: BDVector?
        get() = getPointData<BDVectorData>("pressure")?.value
        set(value) {
            if (value != null) setPointData("pressure", BDVectorData(value))
            else removePointData("pressure")
        }
    var concentration: BDVector?
        get() = getPointData<BDVectorData>("concentration")?.value
        set(value) {
            if (value != null) setPointData("concentration", BDVectorData(value))
            else removePointData("concentration")
        }


    override fun toString(): String {
        // Yields "<grid> <map>" when a grid point exists, else just the map point.
        return gridPoint?.let { "$gridPoint $mapPoint" } ?: "$mapPoint"
    }

    fun savePoint(dos: DataOutputStream) {
        // Points without a grid point are rejected before anything is written, so a failed save
        // leaves the stream untouched.
        if (gridPoint == null) {
            throw Exception("Only grid points can be saved!")
        }
        // loadPoint starts at the tagged records, so a reader of this stream has to consume the
        // map point before calling it.
        mapPoint.write(dos)
        for ((k, v) in pointData) {
            // Tag 0 marks a named record, and the -1 after the loop ends the list; tags 1 to 5 are
            // read by loadPoint but never written here.
            dos.writeByte(0)
            dos.writeUTF(k)
            v.writeData(dos)
        }
        dos.writeByte(-1)
    }

    /**
     * Append loaded data to this point.
     */
    fun loadPoint(dis: DataInputStream) {
        while (true) {
            // Example: the bytes 0, "coverage", <data>, -1 store the coverage entry and return;
            // entries with other names are kept, and a repeated name overwrites the old entry.
            val type = dis.readByte().toInt()
            when (type) {
                0 -> {
                    val name = dis.readUTF()
                    // A name with no registered class aborts the load, while records read before
                    // it stay in the map.
                    val clazz = model.pointDataMap[name]
                        ?: throw Exception("Data class for \"$name\" is not defined!")
                    val info = ComponentsLoader.getInstance(clazz)
                    info.readData(dis)
                    pointData[name] = info
                }
                // Tags 1 to 5 carry a bare vector or double for a fixed property and go through
                // the property setters.
                1 -> coverage = dis.readBDVector()
                2 -> tof = dis.readBDVector()
                3 -> pressure = dis.readBDVector()
                4 -> current = dis.readDouble()
                5 -> concentration = dis.readBDVector()
                -1 -> return
                else -> throw Exception("Unknown data type $type.")
            }
        }
    }

    /**
     * Empties every entry; constants and the solved flag are left as they are.
     */
    fun clearData() {
        coverage = null
        tof = null
        current = null
        pressure = null
        concentration = null
        pointData.clear()
    }

    private fun speciesEnergyInfo(): String? {
        // The map is only assembled when the point is solved, no map exists yet and the solver
        // accepts the point's values.
        if (solved && speciesEnergyInfo == null) {
            if (!model.solver.validPointValue(this)) {
                return null
            }
            val info = SpeciesEnergyInfo()
            // Global constants take precedence over the point's own constants.
            for ((name, sp) in model.species) {
                val id = "G[$name]"
                if (model.solver.globalConstant.containsKey(id)) {
                    info[sp] = model.solver.globalConstant[id]!!.toDouble()
                } else if (constants.containsKey(id)) {
                    info[sp] = constants[id]!!.toDouble()
                }
            }
        }

        val sb = StringBuilder()
        return sb.toString()
    }

    /**
     * Get species energies. e.g. G[Ar]
     */
    fun getEnergyList(): Map<String, Double> {
        val el = mutableMapOf<String, Double>()
        // Only species with a G[...] constant on this point appear; unlike speciesEnergyInfo, the
        // solver's global constants are not consulted.
        for (sp in model.species.keys) {
            val key = "G[$sp]"
            if (constants.containsKey(key)) {
                el[key] = constants[key]!!.toDouble()
            }
        }
        return el
    }

    class SpeciesEnergyInfo : LinkedHashMap<Species, Double>() {
        override fun toString(): String {
            return super.toString()
        }
    }
}
