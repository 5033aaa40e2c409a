/*
 * An element with its mass. The companion keeps one shared cache, atomMap, which is filled from
 * the files in atomSources through loadModule the first time a symbol is missing.
 */
package com.misaria.mukip.molecule

import com.misaria.mukip.exception.MKMSetupException
import com.misaria.mukip.loadModule
import com.misaria.mukip.misc.Item
import com.misaria.mukip.misc.json5.Json5
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An element with its atomic mass in amu, read from {"symbol": mass, ...} data files.
 */
class Atom(val symbol: String, val mass: Double) {
    companion object {
        private val atomMap = mutableMapOf<String, Atom>()
        /**
         * The list is mutable, so sources can be added before the first lookup.
         */
        val atomSources = mutableListOf("Atoms.json")

        private fun initializeAtoms() = loadModule(
            Item.withS("atom"),
            atomSources,
            atomMap,
            { loadAtoms(it) }
        )

        fun getAtom(symbol: String): Atom {
            // A missing symbol reloads every source; if the symbol is still absent after that,
            // getAtom throws.
            if (!atomMap.containsKey(symbol)) {
                initializeAtoms()
            }
            return atomMap[symbol] ?: throw MKMSetupException("atom_not_found", "Atom $symbol is not found!")
        }

        private fun loadAtoms(content: String): Int {
            val jo = Json5.parseToJson5Element(content).jsonObject
            jo.forEach { (symbol, mass) ->
                atomMap[symbol] = Atom(symbol, mass.jsonPrimitive.double)
            }
            // Returns the number of entries in this file.
            return jo.size
        }
    }
}
