/*
 * Wraps the platform GPS provider. start reports a status text, replays any last known GPS fix,
 * then subscribes for updates. Every location passes through one listener that turns it into a Fix
 * for onFix, and stop unsubscribes that same listener.
 */
package com.telveria.march.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.telveria.march.sms.Fix

/**
 * Position source using the platform LocationManager's GPS provider.
 */
class GpsTracker(
  context: Context,
  private val onFix: (Fix) -> Unit,
  private val onStatus: (String) -> Unit
) {
  private val lm = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private var running = false

  /**
   * A location without an accuracy value is reported with 0 m.
   */
  private val listener = LocationListener { loc ->
    onFix(
      Fix(
        lat = loc.latitude,
        lon = loc.longitude,
        accuracyM = if (loc.hasAccuracy()) loc.accuracy else 0f,
        atMillis = loc.time
      )
    )
  }

  fun start() {
    if (running) return
    try {
      if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) onStatus("Location is off in phone settings")
      else onStatus("Searching for satellites")
      lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { listener.onLocationChanged(it) }
      // Updates come every 2 s with no minimum distance, delivered on the main thread, even when
      // the provider was reported off.
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, listener, Looper.getMainLooper())
      // This is set only after the request succeeds, so a failed start can be retried and stop
      // then does nothing.
      running = true
    } catch (se: SecurityException) {
      onStatus("Location permission needed")
    } catch (e: Exception) {
      onStatus("GPS unavailable: ${e.message}")
    }
  }

  fun stop() {
    if (!running) return
    runCatching { lm.removeUpdates(listener) }
    running = false
  }
}
