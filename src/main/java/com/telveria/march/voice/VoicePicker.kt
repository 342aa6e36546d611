package com.telveria.march.voice

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice

/**
 * Ranks available TTS voices. Keeps offline, installed English voices for
 * the US (or with no country) and sorts them by score, favouring names that
 * hint at a female voice, then higher quality and local voices.
 */
object VoicePicker {

    private val FEMALE_HINTS = listOf("female", "smtf", "-tpf", "-sfg", "-iob", "-iog", "-tpc")
    private val MALE_HINTS   = listOf("male", "smtm", "-iom", "-tpd", "-iol", "-gba")

    fun offlineUsVoices(all: List<Voice>): List<Voice> {
        return all
            .filter { v ->
                v.locale.language == "en" &&
                    (v.locale.country == "US" || v.locale.country.isEmpty()) &&
                    !v.isNetworkConnectionRequired &&
                    !v.features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
            }
            .sortedByDescending { score(it.name, it.quality) }
    }

    /**
     * Relies on the order from offlineUsVoices; null when the list is empty.
     */
    fun best(voices: List<Voice>): Voice? = voices.firstOrNull()

    /** Gender hints in the name outweigh quality; "local" voices get a small bonus. */
    fun score(name: String, quality: Int): Int {
        val n = name.lowercase()
        // quality / 100 keeps quality to a few points, so a quality 400 local voice named with
        // "-sfg" scores 4 + 100 + 5 = 109.
        var s = quality / 100
        if (FEMALE_HINTS.any { n.contains(it) } && !n.contains("-male")) s += 100
        // "female" contains "male", so female names are excluded here or they would lose their
        // bonus.
        if (MALE_HINTS.any { n.contains(it) } && !n.contains("female")) s -= 100
        if (n.contains("local")) s += 5
        return s
    }
}
