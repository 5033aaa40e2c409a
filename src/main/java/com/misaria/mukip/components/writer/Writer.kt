/*
 * Base for components that write model results to the file named by output_file, resolved against
 * the model file's directory. Subclasses build their content in output and hand it to
 * outputAction, which applies the overwrite setting, creates missing directories and the file, and
 * closes the writer afterwards.
 */
package com.misaria.mukip.components.writer

import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.misc.input_pattern.BooleanPattern
import com.misaria.mukip.misc.input_pattern.ComponentInstance
import com.misaria.mukip.misc.input_pattern.InputPattern
import com.misaria.mukip.misc.input_pattern.StringPattern
import com.misaria.mukip.misc.input_pattern.UninitializedClass
import java.io.BufferedWriter
import java.io.File

abstract class Writer(val model: KineticModel, par: UninitializedClass<*>) {

    companion object: ComponentInstance<Writer>(Writer::class.java) {
        override val values: List<InputPattern<*>> = listOf(
                StringPattern("output_file", false, null),
                BooleanPattern("overwrite", true, true)
        )
    }

    val outputFile = File(model.file.parentFile, par.readValue("output_file") as String);
    val overwrite: Boolean = par.readValue("overwrite") as Boolean;

    abstract fun output();

    /**
     * Tries name_0.ext, name_1.ext and so on in the same directory and returns the first that does
     * not exist; out.csv gives out_0.csv if that is free.
     */
    protected fun findUnusedName(f: File): File {
        val name = f.nameWithoutExtension;
        val ext = f.extension;
        val parent = f.parent;
        var i = 0;
        while (true) {
            val f2 = File(parent, "${name}_$i.$ext");
            if (!f2.exists()) {
                return f2;
            }
            i ++;
        }
    }

    protected fun protectFile(f: File): Boolean {
        if (!f.exists()) {
            return true;
        } else {
            val f2 = findUnusedName(f);
            return f.renameTo(f2);
        }
    }

    protected fun outputAction(action: (BufferedWriter) -> Unit) {
        var of = outputFile;
        // With overwrite off, the old file is renamed aside; if that fails, new content goes to a
        // numbered name. With overwrite on, bufferedWriter truncates the existing file.
        if (of.exists() && !overwrite) {
            if (!protectFile(of)) {
                of = findUnusedName(outputFile);
            }
        }
        try {
            of.absoluteFile.parentFile.mkdirs();
        } catch (e: Exception) {};
        of.createNewFile();
        of.bufferedWriter().use(action)
    }

}
