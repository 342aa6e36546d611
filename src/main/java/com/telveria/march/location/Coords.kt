/*
 * Turns a latitude/longitude into display strings and into text meant to be spoken aloud. Degree
 * and degree-minute forms are plain formatting. toUtm runs a transverse Mercator series projection
 * after utmZone picks the zone, and usng builds a grid reference from that UTM result. spellNumber
 * and the NATO table turn those strings into words, which spokenLatLon and spokenUsng wrap with
 * labels.
 */
package com.telveria.march.location

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Position formatting: decimal degrees / decimal-minutes / UTM / MGRS-USNG, plus a spoken
 *  (NATO phonetic) form so a position can be read aloud. */
object Coords {
  private val DIGIT = arrayOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")
  private val NATO = mapOf(
    'A' to "alpha", 'B' to "bravo", 'C' to "charlie", 'D' to "delta", 'E' to "echo", 'F' to "foxtrot",
    'G' to "golf", 'H' to "hotel", 'I' to "india", 'J' to "juliet", 'K' to "kilo", 'L' to "lima",
    'M' to "mike", 'N' to "november", 'O' to "oscar", 'P' to "papa", 'Q' to "quebec", 'R' to "romeo",
    'S' to "sierra", 'T' to "tango", 'U' to "uniform", 'V' to "victor", 'W' to "whiskey",
    'X' to "x-ray", 'Y' to "yankee", 'Z' to "zulu"
  )

  /**
   * Locale.US forces a dot as the decimal separator on any device; five decimals is about one
   * metre.
   */
  fun latDD(lat: Double) = String.format(Locale.US, "%.5f %s", abs(lat), if (lat >= 0) "N" else "S")
  fun lonDD(lon: Double) = String.format(Locale.US, "%.5f %s", abs(lon), if (lon >= 0) "E" else "W")
  fun signedPair(lat: Double, lon: Double) = String.format(Locale.US, "%.5f,%.5f", lat, lon)

  fun latDDM(lat: Double) = ddm(lat, if (lat >= 0) "N" else "S", 2)
  fun lonDDM(lon: Double) = ddm(lon, if (lon >= 0) "E" else "W", 3)
  private fun ddm(v: Double, hemi: String, degWidth: Int): String {
    val a = abs(v)
    var d = floor(a).toInt()
    // Minutes are rounded to three decimals, so 59.9996 becomes 60.000; the next line carries that
    // into the degree, e.g. 12.9999999 gives 13° 00.000' rather than 12° 60.000'.
    var m = ((a - d) * 60.0).let { Math.round(it * 1000.0) / 1000.0 }
    if (m >= 60.0) { d++; m -= 60.0 }
    // Degrees are zero-padded to 2 digits for latitude and 3 for longitude, minutes to a form such
    // as 05.250.
    return String.format(Locale.US, "%0${degWidth}d° %06.3f' %s", d, m, hemi)
  }

  data class Utm(val zone: Int, val band: Char, val easting: Double, val northing: Double)

  fun utmZone(lat: Double, lon: Double): Int {
    /**
     * Six-degree zones: lon -122.4 gives floor(57.6/6)+1 = 10, and lon 180 gives 61, which is
     * clamped to 60. The checks below apply the southwest Norway and Svalbard exceptions.
     */
    var zone = floor((lon + 180.0) / 6.0).toInt() + 1
    if (zone > 60) zone = 60
    if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0) zone = 32
    if (lat >= 72.0 && lat < 84.0) zone =
      if (lon >= 0.0 && lon < 9.0) 31 else if (lon >= 9.0 && lon < 21.0) 33
      else if (lon >= 21.0 && lon < 33.0) 35 else if (lon >= 33.0 && lon < 42.0) 37 else zone
    return zone
  }

  fun toUtm(lat: Double, lon: Double): Utm? {
    // Outside latitudes -80..84 there is no UTM zone, so null is returned and usng also yields
    // null.
    if (lat < -80.0 || lat > 84.0 || lon < -180.0 || lon > 180.0) return null
    val zone = utmZone(lat, lon)
    // Eight-degree bands counted from -80; the doubled X lets index 20 (latitudes 80–84) still map
    // to X. Example: lat 37.8 gives floor(117.8/8) = 14, which is band S.
    val band = BANDS[floor((lat + 80.0) / 8.0).toInt().coerceIn(0, BANDS.length - 1)]
    val a = 6378137.0
    val f = 1.0 / 298.257223563
    val k0 = 0.9996
    val e2 = f * (2 - f)
    val e4 = e2 * e2
    val e6 = e4 * e2
    val ep2 = e2 / (1 - e2)
    val phi = Math.toRadians(lat)
    // Central meridian of the zone; e.g. zone 10 gives 9*6-180+3 = -123 degrees.
    val lam0 = Math.toRadians((zone - 1) * 6.0 - 180.0 + 3.0)
    val sinP = sin(phi); val cosP = cos(phi); val tanP = tan(phi)
    val N = a / sqrt(1 - e2 * sinP * sinP)
    val T = tanP * tanP
    val C = ep2 * cosP * cosP
    val A = cosP * (Math.toRadians(lon) - lam0)
    // Meridian arc length from the equator to phi, as a series in powers of the eccentricity.
    val m = a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
        - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * sin(2 * phi)
        + (15 * e4 / 256 + 45 * e6 / 1024) * sin(4 * phi)
        - (35 * e6 / 3072) * sin(6 * phi))
    val easting = k0 * N * (A + (1 - T + C) * A * A * A / 6
        + (5 - 18 * T + T * T + 72 * C - 58 * ep2) * A * A * A * A * A / 120) + 500000.0
    var northing = k0 * (m + N * tanP * (A * A / 2 + (5 - T + 9 * C + 4 * C * C) * A * A * A * A / 24
        + (61 - 58 * T + T * T + 600 * C - 330 * ep2) * A * A * A * A * A * A / 720))
    // Southern latitudes get a 10,000,000 m false northing so that northings stay positive.
    if (lat < 0) northing += 10000000.0
    return Utm(zone, band, easting, northing)
  }

  /** MGRS/USNG: "ZZB CR EEEE NNNN", 10 m precision; null where no grid square applies. */
  fun usng(lat: Double, lon: Double): String? {
    val u = toUtm(lat, lon) ?: return null
    // Column letters cycle through three sets by zone; e100i is 0..7 only for eastings
    // 100000..899999, and any other easting has no letter.
    val colSet = (u.zone - 1) % 3
    val colSets = arrayOf("ABCDEFGH", "JKLMNPQR", "STUVWXYZ")
    val e100i = floor(u.easting / 100000.0).toInt() - 1
    if (e100i !in 0..7) return null
    val e100 = colSets[colSet][e100i]
    // Even zones shift the 20-letter row sequence by five; the row is the 100 km northing count
    // modulo 20.
    val rowSet = if (u.zone % 2 == 0) 5 else 0
    val rowLetters = "ABCDEFGHJKLMNPQRSTUV"
    val n100 = rowLetters[(rowSet + floor(u.northing / 100000.0).toInt() % 20) % 20]
    // The remainder inside the 100 km square is truncated to 10 m; e.g. zone 10 with easting
    // 551234 gives column E and easting digits 5123.
    val ee = floor((u.easting % 100000.0) / 10.0).toInt()
    val nn = floor((u.northing % 100000.0) / 10.0).toInt()
    return String.format(Locale.US, "%d%c %c%c %04d %04d", u.zone, u.band, e100, n100, ee, nn)
  }

  /**
   * Digits become words and dot or minus become point or minus; every other character is dropped,
   * so "-1.5" gives "minus, one, point, five".
   */
  fun spellNumber(s: String): String = s.mapNotNull { ch ->
    when {
      ch.isDigit() -> DIGIT[ch - '0']
      ch == '.' -> "point"
      ch == '-' -> "minus"
      else -> null
    }
  }.joinToString(", ")

  /** Spoken-style rendering suitable for a text-to-speech read-out. */
  fun spokenLatLon(lat: Double, lon: Double, accuracyFeet: Int?): String {
    val la = String.format(Locale.US, "%.5f", abs(lat))
    val lo = String.format(Locale.US, "%.5f", abs(lon))
    val parts = StringBuilder()
    parts.append("Latitude. ").append(spellNumber(la)).append(if (lat >= 0) ". North. " else ". South. ")
    parts.append("Longitude. ").append(spellNumber(lo)).append(if (lon >= 0) ". East." else ". West.")
    if (accuracyFeet != null) parts.append(" Accurate to about ").append(accuracyFeet).append(" feet.")
    return parts.toString()
  }

  fun spokenUsng(usng: String): String {
    val parts = usng.split(' ')
    // Expects exactly the four space-separated groups that usng produces; any other input gives an
    // empty string.
    if (parts.size != 4) return ""
    val head = parts[0]
    // The last character of the first group is the band letter, and the rest is the zone number.
    val zone = head.dropLast(1)
    val bandL = head.last()
    val band = NATO[bandL] ?: bandL.toString()
    val sq = parts[1].map { NATO[it] ?: it.toString() }.joinToString(" ")
    return "U S N G grid. ${spellNumber(zone)}, $band. $sq. Easting ${spellNumber(parts[2])}. " +
        "Northing ${spellNumber(parts[3])}."
  }

  /**
   * Rounded to the nearest foot: 10 m gives 32.8084, so 33.
   */
  fun metersToFeet(m: Float): Int = Math.round(m * 3.28084f)

  private const val BANDS = "CDEFGHJKLMNPQRSTUVWXX"
}
