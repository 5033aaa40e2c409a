/*
 * Provides a cooperative control flag that workers poll through checkTerminate. pause, resume,
 * terminate and exit each set this flag and then repeat the call down the subFlag chain.
 * checkTerminate gives terminate priority over exit, and it blocks in interval-millisecond sleeps
 * while paused. reset clears only this flag's pause and terminate, leaving exit and subFlag
 * untouched.
 */
package com.misaria.mukip.components.mapper.task

class PauseFlag(private val interval: Long = 50L) {
    @Volatile
    var subFlag: PauseFlag? = null

    /**
     * The flags are volatile, so a change made on one thread is seen by the others.
     */
    @Volatile
    var pause: Boolean = false
    @Volatile
    private var terminate: Boolean = false
    @Volatile
    private var exit: Boolean = false
    fun terminate() {
        terminate = true
        subFlag?.terminate()
    }
    fun exit() {
        exit = true
        subFlag?.exit()
    }
    fun pause() {
        pause = true
        subFlag?.pause()
    }
    fun resume() {
        pause = false
        subFlag?.resume()
    }
    fun checkTerminate() {
        if (terminate)
            throw TaskTerminate()
        if (exit)
            throw TaskExit()
        // The stop flags are re-checked on every wake-up, so terminate or exit can end a pause
        // without a resume.
        while (pause) {
            if (terminate)
                throw TaskTerminate()
            if (exit)
                throw TaskExit()
            Thread.sleep(interval)
        }
    }
    fun reset() {
        pause = false
        terminate = false
    }
}
