/*
 * Checks Coords against fixed expected values: UTM zone, band, easting and northing, USNG strings,
 * the zone exceptions and the longitude clamp, the latitude limits of the grid, degree text
 * formats, spoken forms, and meters-to-feet rounding. Grid distances are compared within 0.05 m.
 */
package com.telveria.march.location

import org.junit.Assert.*
import org.junit.Test

class CoordsTest {
    // Expected grid values from an independent Krueger-series UTM/MGRS computation.
    @Test fun utmAndUsngForKnownLandmarks() {
        val eiffel = Coords.toUtm(48.858370, 2.294481)!!
        assertEquals(31, eiffel.zone)
        assertEquals('U', eiffel.band)
        assertEquals(448250.58, eiffel.easting, 0.05)
        assertEquals(5411951.59, eiffel.northing, 0.05)
        // USNG gives each coordinate in meters within its 100 km square, to 10 m: easting
        // 448250.58 leaves 48250.58, written 4825; northing 5411951.59 leaves 11951.59, written
        // 1195.
        assertEquals("31U DQ 4825 1195", Coords.usng(48.858370, 2.294481))
        // southern hemisphere (false northing) in an even zone (row letters offset by 5)
        val sydney = Coords.toUtm(-33.856784, 151.215297)!!
        assertEquals(334900.26, sydney.easting, 0.05)
        assertEquals(6252290.52, sydney.northing, 0.05)
        // Within the square, 34900.26 becomes 3490 and 52290.52 becomes 5229.
        assertEquals("56H LH 3490 5229", Coords.usng(-33.856784, 151.215297))
    }

    @Test fun zoneExceptionsAndClamp() {
        assertEquals(31, Coords.utmZone(55.9, 5.0))
        assertEquals(32, Coords.utmZone(60.0, 5.0))   // southwest Norway
        assertEquals(31, Coords.utmZone(78.0, 8.0))   // Svalbard: would be 32
        assertEquals(33, Coords.utmZone(78.0, 10.0))  // Svalbard: would be 32
        assertEquals(35, Coords.utmZone(78.0, 30.0))  // Svalbard: would be 36
        assertEquals(37, Coords.utmZone(78.0, 35.0))  // Svalbard: would be 36
        // Longitude 180 would give zone (180 + 180) / 6 + 1 = 61; it is clamped to 60.
        assertEquals(60, Coords.utmZone(0.0, 180.0))
        assertEquals(60, Coords.toUtm(0.0, 180.0)!!.zone)
    }

    @Test fun outsideUtmLatitudesHaveNoGrid() {
        // Latitudes beyond the grid's limits, 84.5 north and 80.5 south, produce no USNG string.
        assertNull(Coords.usng(84.5, 10.0))
        assertNull(Coords.usng(-80.5, 10.0))
        // 84.0 itself still converts, and falls in band X.
        assertEquals('X', Coords.toUtm(84.0, 10.0)!!.band)
    }

    @Test fun degreeFormats() {
        // 10.9999999° has 59.999994 minutes, which rounds to 60.000 and carries into 11° 00.000'.
        assertEquals("11° 00.000' N", Coords.latDDM(10.9999999))
        // Longitude degrees are padded to three digits: 5.5 W gives 005° and 30 minutes.
        assertEquals("005° 30.000' W", Coords.lonDDM(-5.5))
        assertEquals("33° 51.407' S", Coords.latDDM(-33.856784))
        assertEquals("33.85678 S", Coords.latDD(-33.856784))
        // Zero latitude is labeled N.
        assertEquals("0.00000 N", Coords.latDD(0.0))
        assertEquals("151.21530 E", Coords.lonDD(151.215297))
        assertEquals("77.03528 W", Coords.lonDD(-77.035278))
    }

    @Test fun spokenForms() {
        // The unit text " m" is dropped; the minus sign and the decimal point are spoken as words.
        assertEquals("minus, one, two, point, five", Coords.spellNumber("-12.5 m"))
        assertEquals(
            "U S N G grid. five, six, hotel. lima hotel. Easting three, four, nine, zero. Northing five, two, two, nine.",
            Coords.spokenUsng("56H LH 3490 5229")
        )
        // An incomplete grid string, here without the northing, gives an empty spoken form.
        assertEquals("", Coords.spokenUsng("56H LH 3490"))
    }

    @Test fun metersToFeetRounds() {
        // 10 m × 3.28084 = 32.8, which rounds to 33; 1 m gives 3.28, which rounds to 3.
        assertEquals(33, Coords.metersToFeet(10f))
        assertEquals(3, Coords.metersToFeet(1f))
        assertEquals(0, Coords.metersToFeet(0f))
    }
}
