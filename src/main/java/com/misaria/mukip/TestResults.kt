/*
 * Holds one measured run: time cost, peak and average memory, and average CPU.
 */
package com.misaria.mukip

data class TestResults(val timeCost: Double, val maxMem: Long, val avgMem: Long, val avgCPU: Int)
