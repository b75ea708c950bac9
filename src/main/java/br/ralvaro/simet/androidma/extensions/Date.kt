/*
 * Date helpers: one gives machine-readable UTC timestamps, the other gives text for display.
 */
package br.ralvaro.simet.androidma.extensions

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val Date.ISOTimestamp: String
    get() {
        val tz = TimeZone.getTimeZone("UTC")
        // Seconds precision only; milliseconds are dropped.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // Quoted "Z" to indicate UTC, no timezone offset
        df.timeZone = tz
        val timestamp = df.format(this)
        return timestamp
    }

val Date.dateString: String
    get() {
        // Uses the default locale and time zone, with a long date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(this)
    }
