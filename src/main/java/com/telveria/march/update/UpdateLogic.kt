/*
 * Stateless helpers for an update flow. parse turns manifest JSON into UpdateInfo only when the
 * version code, HTTPS host and SHA-256 all pass. dueForCheck and isNewer compare timestamps and
 * version codes, and sha256Matches checks a downloaded file against the expected hex digest.
 */
package com.telveria.march.update

import java.io.File
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

object UpdateLogic {

    fun parse(json: String, allowedHost: String): UpdateInfo? {
        // Malformed JSON returns null, the same as any other rejection.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val code = o.optLong("versionCode", -1)
        // A missing versionCode reads as -1, so a missing, zero or negative code is rejected.
        if (code <= 0) return null
        val url = o.optString("url", "").trim()
        if (!isAllowedUrl(url, allowedHost)) return null
        val sha = o.optString("sha256", "").trim().lowercase()
        if (!sha.matches(SHA256_HEX)) return null
        val name = o.optString("versionName", "").trim().ifEmpty { o.optString("version", "").trim() }
        // A leading v is dropped and an empty name falls back to the code: "v1.2" gives "1.2", and
        // no name with code 7 gives "7".
        return UpdateInfo(
            versionCode = code,
            versionName = name.removePrefix("v").ifEmpty { code.toString() },
            url = url,
            sha256 = sha,
            notes = o.optString("notes", "").trim(),
            sizeBytes = o.optLong("size", -1)
        )
    }

    /** HTTPS with a host equal to [allowedHost], no userinfo tricks. */
    fun isAllowedUrl(url: String, allowedHost: String): Boolean {
        // A URL that cannot be parsed is rejected, and a relative URI has no scheme, so it fails
        // the https test.
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        return u.scheme.equals("https", ignoreCase = true) &&
            u.host != null &&
            u.host.equals(allowedHost, ignoreCase = true) &&
            u.userInfo == null
    }

    /** Remote versionCode strictly greater than installed versionCode. */
    fun isNewer(remoteVersionCode: Long, installedVersionCode: Long): Boolean =
        remoteVersionCode > installedVersionCode

    /**
     * True if no check has succeeded yet, if the clock went backwards, or if the interval has
     * passed; for example, last 1000, now 7000 and interval 6000 gives true.
     */
    fun dueForCheck(lastSuccessAt: Long, now: Long, intervalMs: Long): Boolean =
        lastSuccessAt <= 0L || now < lastSuccessAt || now - lastSuccessAt >= intervalMs

    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                // read returns -1 at end of stream, which ends the loop.
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving the 64-character form that SHA256_HEX
        // accepts.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256Matches(file: File, expectedHex: String): Boolean {
        val want = expectedHex.trim().lowercase()
        // A badly formed digest or a missing or non-regular file returns false without hashing.
        if (!want.matches(SHA256_HEX) || !file.isFile) return false
        return MessageDigest.isEqual(sha256Hex(file).toByteArray(), want.toByteArray())
    }

    /**
     * Rounds to the nearest decimal megabyte: 1_499_999 gives about 1 MB, and 1_500_000 gives
     * about 2 MB.
     */
    fun sizeLabel(bytes: Long): String =
        if (bytes <= 0) "" else "about ${(bytes + 500_000) / 1_000_000} MB"

    /**
     * Accepts only lowercase hex, so both callers lowercase their input first.
     */
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
}
