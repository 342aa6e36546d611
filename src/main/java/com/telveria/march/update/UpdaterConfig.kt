package com.telveria.march.update

/**
 * Settings supplied by the embedding app: its manifest endpoint and the
 * one host an update download may come from.
 */
data class UpdaterConfig(
    val appName: String,
    val checkUrl: String,
    val allowedHost: String,
    val userAgent: String,
    /** Minimum time between checks. */
    val intervalMs: Long = 6L * 60 * 60 * 1000,
)
