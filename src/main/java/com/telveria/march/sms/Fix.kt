package com.telveria.march.sms

/** A location fix: coordinates, accuracy in metres and the time it was taken. */
data class Fix(
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    /** Time of the fix, in milliseconds. */
    val atMillis: Long,
)
