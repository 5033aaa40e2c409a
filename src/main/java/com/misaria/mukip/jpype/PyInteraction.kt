package com.misaria.mukip.jpype

import com.misaria.mukip.point.PointInfo

/**
 * Channels to the Python front end. Python can implement interfaces (or pass a callable for a
 * functional one) but not subclass classes, so each channel is a functional interface; the defaults
 * do nothing. They are called from worker threads.
 */
class PyInteraction(
    val info: Info = Info {},
    val progress: Progress = Progress { _, _ -> },
    val error: Error = Error { _, _, _, _, _ -> },
    val result: Result = Result {}
) {
    /** [key] is a translation key, its arguments appended after `%`. */
    fun interface Info {
        fun transfer(key: String)
    }

    fun interface Progress {
        fun transfer(total: Int, done: Int)
    }

    fun interface Error {
        fun transfer(version: String, exceptionClass: String, message: String?, type: String?, stackTrace: String)
    }

    fun interface Result {
        fun transfer(point: PointInfo)
    }

    // Runs the handler synchronously on the calling worker thread, so a slow Python handler stalls
    // that worker. Calls from several workers can overlap.
    fun transferResult(point: PointInfo) = result.transfer(point)
}
