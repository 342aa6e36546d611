package com.telveria.march.update

/** What an update check found on the server. */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val notes: String,
    val sizeBytes: Long   // -1 when unknown
)
