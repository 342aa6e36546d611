/*
 * Holds a care session as a start time plus an ordered entry list, derives tourniquet and CPR
 * times from the first matching entry, and round-trips through JSON using the keys startedAt and
 * entries, with t, k and x for each entry.
 */
package com.telveria.march.log

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A care session, serializable to and from JSON. */
data class Incident(
    val startedAt: Long,
    val entries: List<LogEntry>
) {
    /**
     * Null when no entry of that kind exists; later entries of the same kind are ignored.
     */
    val tourniquetAt: Long?
        get() = entries.firstOrNull { it.kind == LogEntry.TOURNIQUET }?.atMillis
    val tourniquet2At: Long?
        get() = entries.firstOrNull { it.kind == LogEntry.TOURNIQUET2 }?.atMillis
    val cprStartedAt: Long?
        get() = entries.firstOrNull { it.kind == LogEntry.CPR }?.atMillis

    fun toJson(): String {
        val arr = JSONArray()
        entries.forEach {
            arr.put(
                JSONObject()
                    .put("t", it.atMillis)
                    .put("k", it.kind)
                    .put("x", it.text)
            )
        }
        return JSONObject()
            .put("startedAt", startedAt)
            .put("entries", arr)
            .toString()
    }

    companion object {
        /**
         * A missing key or malformed input throws JSONException; kind strings are read as they
         * are, not checked against the LogEntry constants.
         */
        @Throws(JSONException::class)
        fun fromJson(s: String): Incident {
            val o = JSONObject(s)
            val arr = o.getJSONArray("entries")
            val list = (0 until arr.length()).map { i ->
                val e = arr.getJSONObject(i)
                LogEntry(e.getLong("t"), e.getString("k"), e.getString("x"))
            }
            return Incident(o.getLong("startedAt"), list)
        }
    }
}
