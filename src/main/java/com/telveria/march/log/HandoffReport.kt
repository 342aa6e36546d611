/*
 * Assembles a handoff summary from an Incident, measuring every duration against nowMillis and
 * printing clock times in the given zone. build walks the incident in a fixed order (start,
 * tourniquets, CPR, AED count, EPI entries, optional location, then steps and notes), appending to
 * the on-screen lines and the spoken buffer together. The share text is a fixed header followed by
 * those same lines, one per row.
 */
package com.telveria.march.log

import java.time.ZoneId

/**
 * The handoff report: every timestamped event plus current duration,
 * producing an on-screen list, a spoken phrasing and shareable text.
 */
object HandoffReport {

    data class Report(val lines: List<String>, val spoken: String, val shareText: String)

    /**
     * The spoken form is a subset of the lines: it leaves out notes, the location and the AED
     * count, and reads at most the last eight steps.
     */
    fun build(incident: Incident, nowMillis: Long, zone: ZoneId, locationLine: String?): Report {
        val lines = mutableListOf<String>()
        val spoken = StringBuilder()

        lines += "Started ${TimeFmt.clock(incident.startedAt, zone)} " +
                "(${TimeFmt.elapsed(incident.startedAt, nowMillis)} ago)"
        spoken.append("Handoff summary. Care started at ${TimeFmt.clock(incident.startedAt, zone)}, ")
        spoken.append("${TimeFmt.spokenDuration(incident.startedAt, nowMillis)} ago. ")

        /**
         * Incident exposes only the first tourniquet entry, so repeats are ignored; only this
         * first tourniquet has its running duration spoken.
         */
        incident.tourniquetAt?.let {
            lines += "TOURNIQUET ON ${TimeFmt.clock(it, zone)} (${TimeFmt.elapsed(it, nowMillis)})"
            spoken.append("Tourniquet on at ${TimeFmt.clock(it, zone)}. ")
            spoken.append("That is ${TimeFmt.spokenDuration(it, nowMillis)}. ")
        }
        incident.tourniquet2At?.let {
            lines += "SECOND TOURNIQUET ${TimeFmt.clock(it, zone)} (${TimeFmt.elapsed(it, nowMillis)})"
            spoken.append("Second tourniquet at ${TimeFmt.clock(it, zone)}. ")
        }
        incident.cprStartedAt?.let {
            lines += "CPR started ${TimeFmt.clock(it, zone)} (${TimeFmt.elapsed(it, nowMillis)})"
            spoken.append("C P R started at ${TimeFmt.clock(it, zone)}. ")
        }
        val aeds = incident.entries.count { it.kind == LogEntry.AED }
        if (aeds > 0) {
            // Three AED entries give "AED used (3 prompts)" and one gives "(1 prompt)"; nothing is
            // added when there are none.
            lines += "AED used ($aeds prompt${if (aeds == 1) "" else "s"})"
            spoken.append("A E D used. ")
        }
        incident.entries.filter { it.kind == LogEntry.EPI }.forEach {
            lines += "${it.text} ${TimeFmt.clock(it.atMillis, zone)}"
            spoken.append("${it.text} at ${TimeFmt.clock(it.atMillis, zone)}. ")
        }
        locationLine?.let { lines += "Location: $it" }

        /**
         * This header is added even when no steps or notes exist; steps and notes stay interleaved
         * in log order.
         */
        lines += "Steps:"
        incident.entries.filter { it.kind == LogEntry.STEP || it.kind == LogEntry.NOTE }.forEach {
            lines += "${TimeFmt.clock(it.atMillis, zone)}  ${it.text}"
        }

        val steps = incident.entries.filter { it.kind == LogEntry.STEP }
        if (steps.isNotEmpty()) {
            spoken.append("Steps taken: ")
            // With 12 steps, only steps 5 through 12 are spoken, joined by ". " and closed with a
            // final period.
            spoken.append(steps.takeLast(8).joinToString(". ") { it.text }).append(".")
        }

        val share = buildString {
            append("M.A.R.C.H. handoff (bystander care log, not a medical record)\n")
            lines.forEach { append(it).append('\n') }
        }
        /**
         * trim drops the trailing space left by the last spoken sentence.
         */
        return Report(lines, spoken.toString().trim(), share)
    }
}
