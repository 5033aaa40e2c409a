/*
 * Reads a tab-separated energy table into EnergyItem entries, one per data row in file order.
 * Lines with a colon and no tab set metadata: a default reference and unit scales for
 * formation_energy or frequencies, each applying only to rows read after it. The first other
 * non-blank line is the header and must name a species column. Later rows must match its column
 * count, and columns other than species, formation_energy, frequencies and reference are kept as
 * attributes.
 */
package com.misaria.mukip.components.reader

import com.misaria.mukip.algebra.expr.AlgebraExpr
import com.misaria.mukip.algebra.expr.ExprConst
import com.misaria.mukip.algebra.expr.parseExpression
import com.misaria.mukip.algebra.nAddMultiR
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.constants.EnergyUnits
import com.misaria.mukip.exception.MKMSetupException
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass

import java.io.File

class EnergyTableReader(model: KineticModel, par: UninitializedClass<*>): Reader(model, par) {

    /**
     * Filled by init in row order.
     */
    val energyItems: MutableList<EnergyItem> = mutableListOf<EnergyItem>()

    companion object: ComponentInstance<EnergyTableReader>(EnergyTableReader::class.java) {
        override val values: List<StringPattern> = Reader.values.nAddMultiR()

        // Parses a bracketed, comma separated list; keeps the positive scaled values, largest first.
        private fun parseDoubleArray(text: String, scale: Double): DoubleArray {
            // E.g. "[0.5, -0.1, 2.0]" with scale 1.0 yields [2.0, 0.5]; a non-numeric item throws
            // NumberFormatException.
            return text.replace("[", "")
                .replace("]", "")
                .split(',')
                .mapNotNull {
                    // Blank items, as from [] or a trailing comma, are dropped before conversion.
                    if (it.isBlank()) null
                    else it.toDouble() * scale
                }
                .filter { it > 0.0 }
                .sortedByDescending { it }
                .toDoubleArray()
        }
    }

    /**
     * One table row; attributes is null when the row has no extra columns.
     */
    class EnergyItem(
        val species: String,
        val formationEnergy: AlgebraExpr,
        val frequencies: DoubleArray?,
        val reference: String?,
        val attributes: Map<String, String>?
    )

    init {

        /**
         * The path is tried relative to the model input's folder first, then as given.
         */
        val inputFile = File(model.file.parent, inputPath).let {
            if (it.exists()) it
            else File(inputPath)
        }

        val energyUnits = mutableMapOf<String, EnergyUnits>()
        var reference: String? = null
        var headers: List<String>? = null

        /**
         * The index is zero-based, so the line numbers in error messages are index + 1.
         */
        inputFile.readLines().forEachIndexed { index, line ->
            when {
                "\t" !in line && ":" in line -> {
                    // limit 2 keeps any further colons inside the value, e.g. in a reference.
                    val pars = line.split(":", limit = 2)
                    val field = pars[0].trim()
                    val value = pars[1].trim()
                    when {
                        field == "reference" -> reference = value
                        // Only these two fields carry units; other fields are ignored, and a unit
                        // name EnergyUnits cannot read makes the !! throw.
                        field in listOf("formation_energy", "frequencies") -> {
                            val units = EnergyUnits.read(value)!!
                            energyUnits[field] = units
                        }
                    }
                }
                line.isBlank() -> {}
                else -> {
                    if (headers == null) {
                        // Only the first line of this kind becomes the header; every later one is
                        // a data row.
                        headers = line.split('\t')
                        if ("species" !in headers!!) {
                            throw MKMSetupException(
                                "energy_table_reader", "\"species\" is not " +
                                        "concluded in headers! At input file line ${index + 1}."
                            )
                        }
                    }
                    else {
                        val pars = line.split('\t')
                        // A row with more or fewer fields than the header stops loading.
                        if (pars.size != headers!!.size) {
                            throw Exception(
                                "Header has ${headers!!.size} items " +
                                        "but this line only has ${pars.size}. At input file line ${index + 1}."
                            )
                        }
                        val map = mutableMapOf<String, String>()
                        headers!!.zip(pars).forEach { (h, p) ->
                            map[h] = p
                        }
                        // species is guaranteed by the header check; a missing formation_energy
                        // column makes the !! below throw.
                        val species = map.remove("species")!!
                        val formationEnergy = map.remove("formation_energy")!!.let {
                            // The expression is multiplied by the unit scale in effect at this
                            // row, 1 if none, e.g. 1.5 with scale s becomes 1.5·s before simplify.
                            it.parseExpression().times(ExprConst(energyUnits["formation_energy"]?.scale ?: 1)).simplify()
                        }
                        val frequencies = map.remove("frequencies")?.let {
                            parseDoubleArray(it, energyUnits["frequencies"]?.scale ?: 1.0)
                        }
                        // A reference column in the row overrides the last reference line read
                        // above it.
                        val ref = map.remove("reference") ?: reference
                        energyItems.add(
                            EnergyItem(
                                species = species,
                                formationEnergy = formationEnergy,
                                frequencies = frequencies,
                                reference = ref,
                                attributes = if (map.isEmpty()) null else map
                            )
                        )
                    }
                }
            }
        }
    }
}
