/*
 * Pins the pure UpdateLogic rules: parsing and checking the version JSON, allowing only HTTPS URLs
 * on the expected host, version comparison, check timing, SHA-256 matching and the size label. j
 * builds a valid JSON string whose fields can be overridden one at a time.
 */
package com.telveria.march.update

import org.junit.Assert.*
import org.junit.Test
import java.io.File

class UpdateLogicTest {
    private val host = "updates.example.org"
    private val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" // SHA-256("abc")
    private fun j(code: Any = 7, url: String = "https://$host/app.apk", sha: String = abc, name: String = "\"versionName\":\"v1.2\",") =
        "{\"versionCode\":$code,$name\"url\":\"$url\",\"sha256\":\"$sha\",\"notes\":\" hi \",\"size\":1500000}"

    @Test fun parseValid() {
        // Parsing trims and lowercases the hash, drops the leading "v" from versionName and trims
        // the notes.
        assertEquals(UpdateInfo(7, "1.2", "https://$host/app.apk", abc, "hi", 1_500_000), UpdateLogic.parse(j(sha = " ${abc.uppercase()} "), host))
        // A blank versionName falls back to the "version" field; with neither field, the
        // versionCode is used as text.
        assertEquals("2.0", UpdateLogic.parse(j(name = "\"versionName\":\" \",\"version\":\"v2.0\","), host)!!.versionName)
        assertEquals("7", UpdateLogic.parse(j(name = ""), host)!!.versionName)
    }

    @Test fun parseRejects() {
        // Rejected in turn: broken JSON, versionCode 0, plain http, another host, user info in the
        // URL, a 63-character hash and a non-hex character.
        assertNull(UpdateLogic.parse("{oops", host))
        assertNull(UpdateLogic.parse(j(code = 0), host))
        assertNull(UpdateLogic.parse(j(url = "http://$host/app.apk"), host))
        assertNull(UpdateLogic.parse(j(url = "https://evil.example.org/app.apk"), host))
        assertNull(UpdateLogic.parse(j(url = "https://me@$host/app.apk"), host))
        assertNull(UpdateLogic.parse(j(sha = abc.drop(1)), host))
        assertNull(UpdateLogic.parse(j(sha = abc.dropLast(1) + "g"), host))
    }

    @Test fun isAllowedUrlRules() {
        assertTrue(UpdateLogic.isAllowedUrl("HTTPS://Updates.Example.org/a.apk", host))
        // Here the real host is evil.com and the expected host is only user info, so the URL is
        // refused.
        assertFalse(UpdateLogic.isAllowedUrl("https://$host@evil.com/a.apk", host))
        assertFalse(UpdateLogic.isAllowedUrl("https:///a.apk", host))
        assertFalse(UpdateLogic.isAllowedUrl("not a url", host))
    }

    @Test fun newerAndDue() {
        assertTrue(UpdateLogic.isNewer(8, 7))
        assertFalse(UpdateLogic.isNewer(7, 7))
        // A first argument of 0, or one above the second, is due; otherwise it is due once the gap
        // reaches the third: 1099-100=999 is not, 1100-100=1000 is.
        assertTrue(UpdateLogic.dueForCheck(0, 100, 1000))
        assertTrue(UpdateLogic.dueForCheck(5000, 100, 1000))
        assertFalse(UpdateLogic.dueForCheck(100, 1099, 1000))
        assertTrue(UpdateLogic.dueForCheck(100, 1100, 1000))
    }

    @Test fun sha256OfFile() {
        val f = File.createTempFile("upd", ".bin").apply { deleteOnExit(); writeText("abc") }
        assertEquals(abc, UpdateLogic.sha256Hex(f))
        // Matching trims and ignores case; a wrong-length hash or a missing file gives false
        // rather than an error.
        assertTrue(UpdateLogic.sha256Matches(f, " ${abc.uppercase()} "))
        assertFalse(UpdateLogic.sha256Matches(f, abc.replace('b', 'c')))
        assertFalse(UpdateLogic.sha256Matches(f, "abc"))
        assertFalse(UpdateLogic.sha256Matches(File(f.path + ".missing"), abc))
    }

    @Test fun sizeLabelRoundsToNearestMegabyte() {
        assertEquals("", UpdateLogic.sizeLabel(0))
        assertEquals("", UpdateLogic.sizeLabel(-1))
        // Bytes are rounded to decimal megabytes with halves up: 1,499,999 gives 1 MB and
        // 1,500,000 gives 2 MB.
        assertEquals("about 1 MB", UpdateLogic.sizeLabel(1_499_999))
        assertEquals("about 2 MB", UpdateLogic.sizeLabel(1_500_000))
    }
}
