/*
 * Formats times for the handoff report: clock gives a 12-hour US-style time in the caller's zone,
 * while elapsed and spokenDuration turn the gap between two instants into compact or spoken text,
 * treating a negative gap as zero.
 */
package com.telveria.march.log

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Human duration/clock phrasing. */
object TimeFmt {

    fun clock(millis: Long, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("h:mm a", Locale.US)
            .withZone(zone)
            .format(Instant.ofEpochMilli(millis))

    /** "MM:SS" or "H:MM:SS". */
    fun elapsed(fromMillis: Long, nowMillis: Long): String {
        // The sub-second remainder is dropped; 3,725,000 ms gives s=3725, h=1, m=2, sec=5, so
        // "1:02:05", while 125,000 ms gives "02:05".
        val s = maxOf(nowMillis - fromMillis, 0L) / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
        else "%02d:%02d".format(Locale.US, m, sec)
    }

    /** Spoken long form: "1 hour and 5 minutes", "18 minutes" or "less than a minute". */
    fun spokenDuration(fromMillis: Long, nowMillis: Long): String {
        val d = Duration.ofMillis(maxOf(nowMillis - fromMillis, 0L))
        val h = d.toHours()
        // Seconds are discarded: 65 minutes reads "1 hour and 5 minutes", exactly one hour reads
        // "1 hour and 0 minutes", and 59 seconds falls to "less than a minute".
        val m = d.toMinutes() % 60
        return when {
            h > 0 -> "$h hour${if (h == 1L) "" else "s"} and $m minute${if (m == 1L) "" else "s"}"
            m > 0 -> "$m minute${if (m == 1L) "" else "s"}"
            else -> "less than a minute"
        }
    }
}
