/*
 * Pins VoicePicker.score; the expected values fit quality divided by 100, plus 5 for a local
 * voice, plus 100 for a female hint and minus 100 for a male hint.
 */
package com.telveria.march.voice

import org.junit.Assert.*
import org.junit.Test

class VoicePickerTest {
    @Test fun femaleHintOutweighsQuality() {
        assertEquals(109, VoicePicker.score("en-us-x-sfg-local", 400))
        assertTrue(VoicePicker.score("en-us-x-sfg-network", 100) > VoicePicker.score("en-us-x-abc-network", 500))
    }

    @Test fun femaleIsNotCountedAsMale() {
        // 300 gives 3, plus 100 for Female; the "male" inside "Female" draws no penalty.
        assertEquals(103, VoicePicker.score("en-US-Female", 300))
    }

    @Test fun maleHintIsPenalised() {
        assertEquals(-96, VoicePicker.score("en-us-x-iom-network", 400))
        assertEquals(-97, VoicePicker.score("English Male", 300))
    }

    @Test fun localBonus() {
        assertEquals(5, VoicePicker.score("en-us-x-abc-local", 0) - VoicePicker.score("en-us-x-abc-network", 0))
    }
}
