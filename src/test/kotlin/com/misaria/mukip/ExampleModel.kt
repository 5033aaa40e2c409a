package com.misaria.mukip

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.jpype.PyInteraction
import java.io.File

/**
 * Copies the example input and its energy table into [dir], lets [edit] change the input text, and builds
 * the model from the copy, so that what a job writes lands in [dir].
 */
fun exampleModel(dir: File, pi: PyInteraction = PyInteraction(), edit: (String) -> String = { it }): KineticModel {
    // Paths are relative to the working directory. true overwrites a copy left by an earlier run.
    File("example/co_oxidation_energies.txt").copyTo(File(dir, "co_oxidation_energies.txt"), true)
    val input = File(dir, "co_oxidation.json5")
    input.writeText(edit(File("example/co_oxidation.json5").readText()))
    return KineticModel.reactionModel(input.readText(), input.path, pi)
}
