/*
 * Sets the process's CPU affinity and lists core indices by running an operating-system command
 * chosen from the lowercased os.name. Windows uses wmic, Linux uses taskset and nproc, and macOS
 * uses sysctl to count cores but sets no affinity. Failures are printed or swallowed and reported
 * as false or an empty list rather than thrown.
 */
package com.misaria.mukip.components.mapper.task

import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.management.ManagementFactory

object CPUAffinityManager {
    private val osName = System.getProperty("os.name").lowercase()
    /**
     * Keeps the text before the first '@' of the runtime name; for example, "4321@host" gives
     * "4321".
     */
    private val pid: String = ManagementFactory.getRuntimeMXBean().name.split("@")[0]

    // set process core affinity
    fun setProcessAffinity(cores: List<Int>): Boolean {
        // Branches are tested in order and the first substring match wins; any other OS returns
        // false without running anything.
        return when {
            osName.contains("win") -> setWindowsAffinity(cores)
            osName.contains("linux") -> setLinuxAffinity(cores)
            osName.contains("mac") -> setMacAffinity(cores)
            else -> false
        }
    }

    // Windows
    private fun setWindowsAffinity(cores: List<Int>): Boolean {
        return try {
            // Each core index sets one bit; for example, cores [0, 2] give 1 or 4 = 5. shl uses
            // only the low six bits of the shift count, so core 64 sets the same bit as core 0.
            val mask = cores.fold(0L) { acc, core -> acc or (1L shl core) }

            // Process priority
            val priorityCommand = arrayOf("cmd", "/c", "wmic", "process", "where", "processid=$pid", "call", "setpriority", "64")
            val priorityProcess = Runtime.getRuntime().exec(priorityCommand)

            // Use wmic
            val affinityCommand = arrayOf("cmd", "/c", "wmic", "process", "where", "processid=$pid", "call", "setaffinity", "$mask")
            val affinityProcess = Runtime.getRuntime().exec(affinityCommand)

            println("Windows CPU affinity: $cores ($mask)")
            // Both commands are already running before either wait, and the result is true only
            // when both exit with code 0.
            priorityProcess.waitFor() == 0 && affinityProcess.waitFor() == 0
        } catch (e: Exception) {
            println("Windows CPU affinity set failed: ${e.message}")
            false
        }
    }

    // Linux
    private fun setLinuxAffinity(cores: List<Int>): Boolean {
        return try {
            val coreList = cores.joinToString(",")
            // taskset receives a comma-joined list such as "0,1,3" followed by the pid.
            val command = arrayOf("taskset", "-cp", coreList, pid)
            val process = Runtime.getRuntime().exec(command)

            println("Linux CPU affinity: $coreList")
            process.waitFor() == 0
        } catch (e: Exception) {
            println("Linux CPU affinity set failed: ${e.message}")
            false
        }
    }

    // MacOS
    private fun setMacAffinity(cores: List<Int>): Boolean {
        // MacOS不支持直接设置CPU亲和性
        println("MacOS CPU affinity set skipped!")
        // Reports success even though no affinity is applied.
        return true
    }

    // Get platform available cores
    fun getAvailableCores(): List<Int> {
        // Any exception from the helpers collapses to an empty list.
        return try {
            when {
                osName.contains("win") -> getWindowsCores()
                osName.contains("linux") -> getLinuxCores()
                osName.contains("mac") -> getMacCores()
                else -> emptyList()
            }
        } catch (e: Exception) {
            println("Get CPU affinity failed: ${e.message}")
            emptyList()
        }
    }

    private fun getWindowsCores(): List<Int> {
        val cores = mutableListOf<Int>()
        try {
            val process = Runtime.getRuntime().exec("wmic cpu get NumberOfCores")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?
            var isFirst = true
            // The first output line is skipped as a header. Each later numeric line appends 0
            // until its count, so two lines of 4 give [0,1,2,3,0,1,2,3], and non-numeric lines are
            // ignored.
            while (reader.readLine().also { line = it } != null) {
                if (isFirst) {
                    isFirst = false
                    continue
                }
                line?.trim()?.toIntOrNull()?.let { coreCount ->
                    cores.addAll(0 until coreCount)
                }
            }
        } catch (_: Exception) {}
        return cores
    }

    private fun getLinuxCores(): List<Int> {
        return try {
            val process = Runtime.getRuntime().exec("nproc")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            // A missing or non-numeric line falls back to one core, giving [0].
            val coreCount = reader.use { it.readLine() }?.trim()?.toIntOrNull() ?: 1
            // destroy also closes the process's other streams.
            process.destroy()
            (0 until coreCount).toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun getMacCores(): List<Int> {
        return try {
            val process = Runtime.getRuntime().exec("sysctl -n hw.ncpu")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            // Uses the same fallback as Linux: unreadable output yields the single core [0].
            val coreCount = reader.use { it.readLine() }?.trim()?.toIntOrNull() ?: 1
            process.destroy()
            (0 until coreCount).toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

}
