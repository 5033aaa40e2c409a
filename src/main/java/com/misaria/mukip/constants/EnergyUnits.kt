package com.misaria.mukip.constants

/**
 * Energy units, and frequencies taken as mode energies; [scale] converts a value to eV.
 * 96485.33212331001 C/mol is the Faraday constant, so 1 kJ/mol = 1000 / F eV.
 */
enum class EnergyUnits(val scale: Double, vararg val names: String) {
    EUeV(1.0, "eV"),
    EUmeV(1e-3, "meV"),
    /**
     * Example: 96.485 kJ/mol times this scale gives about 1 eV.
     */
    EUkJmol(1000 / 96485.33212331001, "kJ/mol"),
    EUJmol(1 / 96485.33212331001, "J/mol"),
    EUkcalmol(4184 / 96485.33212331001, "kcal/mol"),
    EUHartree(27.211386245988, "Hartree", "Ha"),
    EUcm(1.239841984e-4, "cm-1", "cm^-1", "1/cm"),
    EUTHz(4.135667696e-3, "THz");

    companion object {
        /** The unit named by [s], case ignored; null if unknown. */
        fun read(s: String): EnergyUnits? = entries.firstOrNull { u -> u.names.any { it.equals(s.trim(), true) } }
    }
}
