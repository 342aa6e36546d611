/*
 * Drives the AppUpdater singleton against a local HTTPS server that serves a version JSON and an
 * aapt-built package at versionCode 6. setUp builds the package, creates a self-signed localhost
 * certificate, installs a TLS context as the process-wide HttpsURLConnection default, starts the
 * server, marks the shadow network as having internet, allows package installs and resets the
 * singleton before creating it with this server's config. Tests call check and startUpdate, then
 * poll phase with waitFor while idling the main looper, because the work runs on other threads.
 * tearDown stops the server, restores the socket factory and clears the singleton so tests stay
 * independent.
 */
package com.telveria.march.update

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.telveria.march.update.AppUpdater.Phase
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** AppUpdater against a local HTTPS update server that serves a real aapt-built package (v6 > installed 5). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS (SunJSSE) serves and fetches
class AppUpdaterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val tmp = Files.createTempDirectory("upd").toFile()
    private lateinit var server: HttpsServer
    private lateinit var apk: ByteArray
    private lateinit var served: ByteArray
    /**
     * Volatile because the server's handler threads increment it while the test thread reads it.
     */
    @Volatile private var apkHits = 0
    /**
     * Kept so tearDown can restore the process-wide default after this test replaces it.
     */
    private val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var u: AppUpdater

    /**
     * Runs an external tool with its output passed through and fails with the command line if the
     * exit code is not zero.
     */
    private fun run(vararg cmd: String) =
        check(ProcessBuilder(*cmd).inheritIO().start().waitFor() == 0) { cmd.joinToString(" ") }

    @Before fun setUp() {
        File(tmp, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.telveria.march" android:versionCode="6" android:versionName="0.5.0"><application/></manifest>""")
        // Needs aapt on the PATH and the framework resources at this fixed path.
        run("aapt", "package", "-f", "-M", "$tmp/AndroidManifest.xml", "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", "$tmp/new.apk")
        apk = File(tmp, "new.apk").readBytes()
        served = apk
        val ks = File(tmp, "ks.p12")
        // The certificate's CN and SAN both name localhost, so hostname checks against the local
        // URL succeed.
        run("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "s",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", "$ks", "-storepass", "secret", "-keypass", "secret")
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(store, "secret".toCharArray()) }
        // The same keystore supplies both server key and trust anchors, so the client trusts
        // exactly this self-signed certificate.
        val tmf = TrustManagerFactory.getInstance("PKIX").apply { init(store) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)

        // Port 0 lets the system pick a free port, read back from server.address.
        server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        val base = "https://localhost:${server.address.port}"
        // Lowercase hex SHA-256 of the real package, which the updater must match after download.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val json = """{"versionCode":6,"versionName":"0.5.0","url":"$base/march.apk","sha256":"$sha"}""".toByteArray()
        server.createContext("/version.json") { it.sendResponseHeaders(200, json.size.toLong()); it.responseBody.use { o -> o.write(json) } }
        server.createContext("/march.apk") {
            apkHits++
            it.sendResponseHeaders(200, served.size.toLong()); it.responseBody.use { o -> o.write(served) }
        }
        server.start()

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Clears any instance left by another test so get builds one with this server's config.
        resetSingleton()
        u = AppUpdater.get(app, UpdaterConfig("MARCH", "$base/version.json", "localhost", "test"))
    }

    @After fun tearDown() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
        resetSingleton()
        tmp.deleteRecursively()
    }

    private fun resetSingleton() =
        AppUpdater::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Polls for up to 20 seconds, idling the main looper so posted updates land and sleeping 10 ms
     * between polls; a timeout reports the current phase and status.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            assertTrue("timed out in ${u.phase}: ${u.status}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun checkNowDownloadsVerifiesAndOpensInstaller() {
        u.check(force = true)
        waitFor { u.phase != Phase.CHECKING }
        assertEquals(Phase.AVAILABLE, u.phase)
        assertEquals(6L, u.available!!.versionCode)
        assertTrue(u.bannerWanted)

        u.startUpdate()
        waitFor { u.phase != Phase.DOWNLOADING && u.phase != Phase.VERIFYING }
        assertEquals(u.status, Phase.READY_TO_INSTALL, u.phase)
        assertEquals(100, u.progress)
        // The installer may start just after READY_TO_INSTALL is reached, so the test waits for it
        // or for a phase change.
        waitFor { shadowOf(app).peekNextStartedActivity() != null || u.phase != Phase.READY_TO_INSTALL }
        val intent = shadowOf(app).nextStartedActivity
        assertNotNull("no installer started: ${u.status}", intent)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val uri = intent.data.toString()
        // The package is exposed through the app's FileProvider with a read grant rather than as a
        // file path.
        assertTrue(uri, uri.startsWith("content://com.telveria.march.fileprovider/") && uri.endsWith("/update-6.apk"))
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.getExternalFilesDir(null), "updates/update-6.apk").readBytes())
    }

    @Test fun gatesHoldAndBadHash() {
        u.setChecksEnabled(false)
        // With checks disabled an unforced check stays IDLE, while the forced check below still
        // runs.
        u.check(force = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Phase.IDLE, u.phase)

        u.check(force = true)
        waitFor { u.phase != Phase.CHECKING }
        assertEquals(Phase.AVAILABLE, u.phase)
        // With the hold set startUpdate does nothing: after 200 ms the phase is still AVAILABLE
        // and the server saw no download.
        u.setHold(true)
        u.startUpdate()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Phase.AVAILABLE, u.phase)
        assertEquals(0, apkHits)

        u.setHold(false)
        // One extra byte changes the hash, so the download is made once, refused as FAILED and no
        // installer starts.
        served = apk + byteArrayOf(1)
        u.startUpdate()
        waitFor { u.phase != Phase.DOWNLOADING && u.phase != Phase.VERIFYING }
        assertEquals(Phase.FAILED, u.phase)
        assertTrue(u.status, u.status.contains("didn't match")) // refused by the SHA-256 check
        assertEquals(1, apkHits)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
