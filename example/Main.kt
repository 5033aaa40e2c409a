package com.misaria.mukip.example

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.jpype.PyInteraction
import java.io.File

/**
 * Stands in for the Python front end: builds the model of the file named first, runs the mapping
 * jobs named after it (e.g. map_sample), writes the writers' output and saves the data.
 */
fun main(args: Array<String>) {
    // The model file path is required as the first argument; running with no arguments throws
    // ArrayIndexOutOfBoundsException.
    val path = args[0]
    val pi = PyInteraction(
        info = { println("info: $it") },
        progress = { total, done -> println("progress: $done/$total") },
        error = { version, exceptionClass, message, type, stackTrace ->
            System.err.println("error ($version, $exceptionClass, $type): $message\n$stackTrace")
        },
        result = { println("solved: ${it.mapPoint}") }
    )
    // The path is passed along with the text that has already been read from it.
    val model = KineticModel.reactionModel(File(path).readText(), path, pi)
    for (name in args.drop(1)) {
        val job = model.mapper.functionsMap[name]
            ?: throw IllegalArgumentException("No mapping function $name; choose from ${model.mapper.functionsMap.keys}")
        // 0 threads: as many as there are processors; no selection: the whole grid; no argument.
        job(0, emptyList(), null)
    }
    // Writers run only after every mapping job has finished, and the logger is closed last, after
    // saving.
    model.writers.forEach { it.output() }
    model.saveData()
    model.closeLogger()
}
