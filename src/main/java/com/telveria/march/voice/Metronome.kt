/*
 * Plays a short beep once per beat on a coroutine loop; start creates the tone generator and
 * launches the loop, and stop cancels it and releases the generator.
 */
package com.telveria.march.voice

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Audible cadence: one beep per beat at the given tempo. */
class Metronome(private val scope: CoroutineScope) {
    private var tone: ToneGenerator? = null
    private var job: Job? = null

    val running get() = job?.isActive == true

    fun start(bpm: Int = 110) {
        if (running) return
        // If the generator cannot be created, tone stays null and the loop runs silently.
        tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()
        // At the default 110 bpm this is 60000 / 110 = 545 ms.
        val intervalMs = 60_000L / bpm
        job = scope.launch {
            var next = System.currentTimeMillis()
            while (isActive) {
                tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 60)
                // Each deadline counts from the previous deadline rather than from now, so late
                // wakeups don't add up to drift.
                next += intervalMs
                val wait = (next - System.currentTimeMillis()).coerceAtLeast(1)
                delay(wait)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        tone?.release()
        tone = null
    }
}
