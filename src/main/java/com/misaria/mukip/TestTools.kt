package com.misaria.mukip

import java.lang.management.ManagementFactory
import java.util.concurrent.atomic.AtomicBoolean

private val timeStatMap = mutableMapOf<String, Double>()

fun getTimeStat() = timeStatMap

fun <R> testTime(info: String, show: Boolean = true, action: () -> R): R {
    val t = System.currentTimeMillis()
    val r = action()
    val ts = (System.currentTimeMillis() - t) / 1000.0
    if (show) {
        println("Time cost of $info is %.3f".format(ts))
    }
    // Totals accumulate per info key across calls and are never reset.
    timeStatMap[info] = (timeStatMap[info] ?: 0.0) + ts
    return r
}

fun testTimeReport() {
    timeStatMap.forEach { (k, v) ->
        println("Total time cost of $k: %.3f".format(v))
    }
}

/**
 * 运行给定的任务并输出资源使用情况
 * 可以监测内存和CPU使用情况，以及运行时间
 */
@OptIn(ExperimentalStdlibApi::class)
fun <R> fullTest(action: () -> R): Pair<R, TestResults> {
    val startTime = System.currentTimeMillis()
    
    val sampling = AtomicBoolean(true)
    val lock = Any()
    val sample = mutableListOf<Triple<Long, Long, Double>>()
    val osBean = ManagementFactory.getOperatingSystemMXBean()
    val sunOsBean = osBean as? com.sun.management.OperatingSystemMXBean
    if (sunOsBean == null) {
        println("Warning: OperatingSystemMXBean does not support process CPU load. CPU stats disabled.")
    }

    // 启动内存和CPU监控线程
    val samplerThread = Thread {
        do {
            val rt = Runtime.getRuntime()
            val usedMemory = rt.totalMemory() - rt.freeMemory()
            val cpuLoad = sunOsBean?.processCpuLoad ?: -1.0
            synchronized(lock) {
                sample += Triple(System.currentTimeMillis(), usedMemory, cpuLoad)
            }
            Thread.sleep(20)
        } while (sampling.get() || sample.size < 2)
    }
    samplerThread.start()

    val result = try {
        action()
    } finally {
        // Stopping and joining in finally ensures the sampler thread ends even when action throws.
        sampling.set(false)
        samplerThread.join()
    }
    val timeCost = (System.currentTimeMillis() - startTime) / 1000.0
    println("Time cost is %.3f s".format(timeCost))

    // The sampler takes at least two samples 20 ms apart, even when action returns before the
    // first one, so there is always an interval to average over.
    val timeIntervals = (0..<sample.lastIndex).map { sample[it + 1].first - sample[it].first }
    val totalRunningTime = sample.last().first - sample.first().first

    // 计算最大内存和平均内存
    val maxMemory = sample.maxOf { it.second }
    // Shifting right by 20 divides by 1048576, truncating to whole MiB.
    val maxMemoryMb = maxMemory shr 20

    // Trapezoid rule: each interval adds (m[i] + m[i+1]) * dt, and the sum is divided by total
    // time and 2. Samples of 100 and 200 bytes over 20 ms average 150 bytes.
    val avgMemoryMb = timeIntervals.foldIndexed(0.0) { i, acc, t ->
        acc + (sample[i].second + sample[i + 1].second).toDouble() * t
    }.div(totalRunningTime).div(2).toLong() shr 20

    // processCpuLoad is a 0..1 fraction; dividing the pair sum by 2 and multiplying by 100 gives
    // the factor 50. Without process CPU load support the result is -1, the bean's own mark for
    // unavailable.
    val avgCpuPercent = if (sunOsBean == null) -1 else (timeIntervals.foldIndexed(0.0) { i, acc, t ->
        acc + (sample[i].third + sample[i + 1].third) * t
    }.div(totalRunningTime) * 50).toInt() // 结果百分比

    // 打印结果
    println("Memory - Max: ${maxMemoryMb} MB, Avg: ${avgMemoryMb} MB")
    println("CPU - Average usage: ${if (sunOsBean == null) "disabled" else "${avgCpuPercent}%"}")

    return Pair(result, TestResults(timeCost, maxMemoryMb, avgMemoryMb, avgCpuPercent))
}
