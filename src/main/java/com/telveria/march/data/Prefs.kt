/*
 * Persists the app's settings, the latest position fix and the outgoing-message queue state in one
 * private SharedPreferences file. Each property reads its key with a fallback default on every
 * access and writes through at once, so there is no cached copy to keep in sync. Fix and queue
 * values are split across several keys and rebuilt into Fix and QueueState objects when read.
 */
package com.telveria.march.data

import android.content.Context
import android.content.SharedPreferences
import com.telveria.march.sms.Fix
import com.telveria.march.sms.QueueState
import com.telveria.march.sms.QueueStatus

/** Tiny app-private config + last position + queue state. */
class Prefs(context: Context) {
  /**
   * The application context is used so that holding this object does not keep an Activity alive.
   */
  val sp: SharedPreferences = context.applicationContext
      .getSharedPreferences("march", Context.MODE_PRIVATE)

  var contactNumber: String
    get() = sp.getString("contact_number", "") ?: ""
    set(v) = sp.edit().putString("contact_number", v).apply()

  var contactName: String
    get() = sp.getString("contact_name", "") ?: ""
    set(v) = sp.edit().putString("contact_name", v).apply()

  /** Operator's name. */
  var myName: String
    get() = sp.getString("my_name", "") ?: ""
    set(v) = sp.edit().putString("my_name", v).apply()

  /** Opt-in: also send by text when there is signal. Off by default. */
  var textWhenSignal: Boolean
    get() = sp.getBoolean("text_when_signal", false)
    set(v) = sp.edit().putBoolean("text_when_signal", v).apply()

  /** Voice read-out speaking speed. */
  var speechRate: Float
    get() = sp.getFloat("speech_rate", 0.9f)
    set(v) = sp.edit().putFloat("speech_rate", v).apply()

  /** Preferred TTS voice name; "" if none is set. */
  var voiceName: String
    get() = sp.getString("voice_name", "") ?: ""
    set(v) = sp.edit().putString("voice_name", v).apply()

  /** Hands-free mode; on by default. */
  var handsFree: Boolean
    get() = sp.getBoolean("hands_free", true)
    set(v) = sp.edit().putBoolean("hands_free", v).apply()

  /** Current incident, stored as JSON; "" if none. */
  var incidentJson: String
    get() = sp.getString("incident", "") ?: ""
    set(v) = sp.edit().putString("incident", v).apply()

  /**
   * SharedPreferences has no double type, so latitude and longitude are stored as their raw 64-bit
   * patterns, which lastFix restores exactly; all four keys go in one asynchronous edit.
   */
  fun saveFix(f: Fix) = sp.edit()
      .putLong("fix_lat", java.lang.Double.doubleToRawLongBits(f.lat))
      .putLong("fix_lon", java.lang.Double.doubleToRawLongBits(f.lon))
      .putFloat("fix_acc", f.accuracyM)
      .putLong("fix_at", f.atMillis)
      .apply()

  fun lastFix(): Fix? {
    // The timestamp key marks presence: before any saveFix, null is returned rather than a 0,0
    // position.
    if (!sp.contains("fix_at")) return null
    return Fix(
      java.lang.Double.longBitsToDouble(sp.getLong("fix_lat", 0L)),
      java.lang.Double.longBitsToDouble(sp.getLong("fix_lon", 0L)),
      sp.getFloat("fix_acc", 0f),
      sp.getLong("fix_at", 0L)
    )
  }

  var queue: QueueState
    get() {
      // An unknown stored status name makes valueOf throw, and the read falls back to IDLE instead
      // of failing.
      val st = try { QueueStatus.valueOf(sp.getString("q_status", "IDLE")!!) } catch (t: Throwable) { QueueStatus.IDLE }
      return QueueState(
        status = st,
        queuedAt = sp.getLong("q_queued", 0L),
        sentAt = sp.getLong("q_sent", 0L),
        attempts = sp.getInt("q_attempts", 0),
        lastError = sp.getString("q_error", "") ?: ""
      )
    }
    set(q) {
      // Unlike the other setters this uses commit, which writes to disk before returning, so the
      // queue state is stored before the caller moves on.
      sp.edit()
        .putString("q_status", q.status.name)
        .putLong("q_queued", q.queuedAt)
        .putLong("q_sent", q.sentAt)
        .putInt("q_attempts", q.attempts)
        .putString("q_error", q.lastError)
        .commit()
    }

  /** Recorded disclaimer acceptance; "" if not accepted. */
  var disclaimerAccepted: String
    get() = sp.getString("disclaimer_accepted", "") ?: ""
    set(v) = sp.edit().putString("disclaimer_accepted", v).apply()

  companion object {
    const val DISCLAIMER_VERSION = "2026-10-08-v1"
  }
}
