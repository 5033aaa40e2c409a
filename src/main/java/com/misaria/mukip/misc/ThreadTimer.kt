/*
 * Sums elapsed time over start–pause intervals using System.nanoTime. end adds any running
 * interval and returns the total in seconds without resetting it.
 */
package com.misaria.mukip.misc

class ThreadTimer {
    private var startTime = 0L
    private var duration = 0L
    fun reset() {
        startTime = 0L
        duration = 0L
    }
    fun start() {
        startTime = System.nanoTime()
    }
    fun pause() {
        // A startTime of 0 marks a stopped timer, so pausing without starting adds nothing; a
        // second start discards the earlier start.
        if (startTime != 0L) {
            duration += System.nanoTime() - startTime
        }
        startTime = 0L
    }
    fun end(): Double {
        if (startTime != 0L) {
            duration += System.nanoTime() - startTime
        }
        return duration / 1e9
    }
}
