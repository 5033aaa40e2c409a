/*
 * Formats a log record as one line: its time of day, level and raw message.
 */
package com.misaria.mukip

import java.text.SimpleDateFormat
import java.util.Date
import java.util.logging.Formatter
import java.util.logging.LogRecord

class MKMFormatter : Formatter() {

    override fun format(record: LogRecord?): String {
        assert(record != null)
        return "[" + sdf.format(Date(record!!.millis)) + "] [" + record.level + "] " + record.message + "\n"
    }

    companion object {
        /**
         * Shows hours, minutes and seconds in the default time zone.
         */
        val sdf = SimpleDateFormat("HH:mm:ss")
    }
}
