package com.telveria.march.log

/**
 * One timestamped entry in the care log; [kind] is one of the constants below.
 */
data class LogEntry(
    val atMillis: Long,
    val kind: String,
    val text: String
) {
    /**
     * These strings are stored as "k" in saved JSON. Renaming one stops older saved entries from
     * matching it.
     */
    companion object {
        const val START = "start"
        const val STEP = "step"
        const val NOTE = "note"
        const val TOURNIQUET = "tourniquet"
        const val TOURNIQUET2 = "tourniquet2"
        const val CPR = "cpr"
        const val AED = "aed"
        const val EPI = "epi"
        const val LOCATION = "location"
        const val END = "end"
    }
}
