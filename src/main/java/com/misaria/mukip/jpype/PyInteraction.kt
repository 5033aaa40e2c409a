package com.misaria.mukip.jpype

import com.misaria.mukip.point.PointInfo

/**
 * Channels to the Python front end. Python can implement interfaces but not subclass classes, so each
 * channel is an interface; the defaults do nothing. They are called from worker threads.
 */
class PyInteraction(
    val info: Info = object : Info {},
    val progress: Progress = object : Progress {},
    val error: Error = object : Error {},
    val result: Result = object : Result {}
) {
    /** [key] is a translation key, its arguments appended after `%`. */
    interface Info {
        fun transfer(key: String) {}
    }

    interface Progress {
        fun transfer(total: Int, done: Int) {}
    }

    interface Error {
        fun transfer(version: String, exceptionClass: String, message: String?, type: String?, stackTrace: String) {}
    }

    interface Result {
        fun transfer(point: PointInfo) {}
    }

    fun transferResult(point: PointInfo) = result.transfer(point)
}
