package com.misaria.mukip.components.mapper.task

class PauseFlag(private val interval: Long = 50L) {
    var subFlag: PauseFlag? = null

    /**
     * The flags are plain fields with no volatile or locking, so a change made on one thread may
     * not be seen by another.
     */
    var pause: Boolean = false
    private var terminate: Boolean = false
    private var exit: Boolean = false
    /**
     * Each control call also forwards to subFlag, so a chain of flags changes together.
     */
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
    /**
     * Terminate is checked before exit; while paused, it sleeps interval ms between checks so
     * either flag still ends the wait.
     */
    fun checkTerminate() {
        if (terminate)
            throw TaskTerminate()
        if (exit)
            throw TaskExit()
        while (pause) {
            if (terminate)
                throw TaskTerminate()
            if (exit)
                throw TaskExit()
            Thread.sleep(interval)
        }
    }
    /**
     * Clears pause and terminate but leaves exit set.
     */
    fun reset() {
        pause = false
        terminate = false
    }
}
