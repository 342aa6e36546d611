/*
 * Checks that EmergencyNumber.forCountry maps ISO country codes to local emergency numbers,
 * falling back to 112 otherwise.
 */
package com.telveria.march.sms

import org.junit.Assert.assertEquals
import org.junit.Test

class EmergencyNumberTest {
    @Test fun knownCountriesAnyCase() {
        assertEquals("911", EmergencyNumber.forCountry("us"))
        assertEquals("000", EmergencyNumber.forCountry("au"))
        assertEquals("999", EmergencyNumber.forCountry("GB"))
        // The lookup ignores case and surrounding spaces, as " Jp " still maps to 119.
        assertEquals("119", EmergencyNumber.forCountry(" Jp "))
    }

    @Test fun blankNullOrUnknownFallsBackTo112() {
        for (iso in listOf(null, "", "  ", "fr", "zz")) assertEquals("112", EmergencyNumber.forCountry(iso))
    }
}
