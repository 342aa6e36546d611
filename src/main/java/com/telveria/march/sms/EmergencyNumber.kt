package com.telveria.march.sms

/**
 * Emergency numbers by country, keyed by the lower-case ISO 3166 alpha-2 code that
 * TelephonyManager reports. 112 is the fallback: GSM phones route it to emergency services
 * everywhere.
 */
object EmergencyNumber {

    private const val FALLBACK = "112"

    private val BY_COUNTRY: Map<String, String> = mapOf(
        // North America and the Caribbean (NANP)
        "us" to "911", "ca" to "911", "pr" to "911", "vi" to "911", "gu" to "911",
        "as" to "911", "mp" to "911", "bs" to "911", "do" to "911",
        // Latin America
        "mx" to "911", "ar" to "911", "uy" to "911", "py" to "911", "ec" to "911",
        "pa" to "911", "cr" to "911", "sv" to "911", "hn" to "911",
        "br" to "192", "cl" to "131", "co" to "123",
        // Oceania
        "au" to "000", "nz" to "111",
        // Europe (112 elsewhere)
        "gb" to "999",
        // Asia and the Middle East
        "in" to "112", "jp" to "119", "kr" to "119", "tw" to "119", "cn" to "120",
        "hk" to "999", "mo" to "999", "sg" to "995", "my" to "999", "bd" to "999",
        "pk" to "1122", "lk" to "1990", "th" to "1669", "vn" to "115", "ph" to "911",
        "il" to "101", "sa" to "997", "ae" to "999", "qa" to "999", "bh" to "999",
        "om" to "9999", "kw" to "112", "jo" to "911", "eg" to "123",
        // Africa
        "ke" to "999", "ng" to "112", "gh" to "112",
    )

    /** The number for [iso]; 112 when it is blank, null or not in the table. */
    fun forCountry(iso: String?): String =
        iso?.trim()?.lowercase()?.let { BY_COUNTRY[it] } ?: FALLBACK
}
