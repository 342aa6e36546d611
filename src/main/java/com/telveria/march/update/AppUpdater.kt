/*
 * Keeps one app-wide updater that asks an allowlisted endpoint for newer version info, downloads
 * the package into an app-specific folder, checks its SHA-256, package name and version code, and
 * then opens the system installer. Network and file work runs on a single background thread, and
 * each result is posted back to the main looper, which is the only place the Compose-observable
 * fields phase, available, progress and status change. The current phase decides which calls go
 * ahead, and the hold and cancel flags let the UI stop work that is running. The enabled switch,
 * the dismissed version code and the time of the last successful check are saved in private
 * SharedPreferences.
 */
package com.telveria.march.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * In-app update manager.
 *
 * The check endpoint has to pass the allowlisted host test. A download has to
 * match the SHA-256 from the update info before Android is even asked to
 * install it.
 *
 * Pure decisions live in [UpdateLogic]. This class only does the I/O.
 */
class AppUpdater private constructor(
    context: Context,
    val config: UpdaterConfig,
) {

    /**
     * Normal path is IDLE, CHECKING, then UP_TO_DATE or AVAILABLE; from AVAILABLE, startUpdate
     * moves to NEEDS_PERMISSION or DOWNLOADING, then VERIFYING and READY_TO_INSTALL, with FAILED
     * for errors the user is told about.
     */
    enum class Phase { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, NEEDS_PERMISSION, DOWNLOADING, VERIFYING, READY_TO_INSTALL, FAILED }

    /**
     * The application context is kept so the singleton never holds the Activity or other context
     * that was passed in.
     */
    private val app = context.applicationContext
    private val sp: SharedPreferences = app.getSharedPreferences("app_updater", Context.MODE_PRIVATE)
    /**
     * Background jobs post their state changes through this handler, so observable fields are only
     * written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so cleanup, checks, downloads and re-verification run one at a time in the
     * order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    var phase: Phase by mutableStateOf(Phase.IDLE)
        private set

    /** Newer version found by the last successful check. */
    var available: UpdateInfo? by mutableStateOf(null)
        private set

    /** 0..100 while downloading. */
    var progress: Int by mutableIntStateOf(0)
        private set

    /**
     * Unattended checks leave this unchanged; only forced checks and download or install outcomes
     * write it.
     */
    var status: String by mutableStateOf("")
        private set

    /** Whether unattended checks run. Default on. */
    var enabled: Boolean by mutableStateOf(sp.getBoolean(KEY_ENABLED, true))
        private set
    /**
     * 0 means nothing is dismissed. bannerWanted compares this with the version code of available.
     */
    var dismissedCode: Long by mutableStateOf(sp.getLong(KEY_DISMISSED_CODE, 0L))
        private set

    /** While true, unattended checks wait and downloads and installs hold back. */
    var held: Boolean by mutableStateOf(false)
        private set

    /**
     * Raising the hold asks a running download or verification to stop and backs out of a
     * permission wait, to AVAILABLE if an update is known, else IDLE. Lowering it only clears the
     * flag and resumes nothing.
     */
    fun setHold(on: Boolean) {
        if (held == on) return
        held = on
        if (on) {
            // Cancellation is cooperative: the download loop reads the flag between reads and
            // throws, and startUpdate's failure branch then returns to AVAILABLE with an empty
            // status.
            if (phase == Phase.DOWNLOADING || phase == Phase.VERIFYING) cancelRequested = true
            if (phase == Phase.NEEDS_PERMISSION) {
                phase = if (available != null) Phase.AVAILABLE else Phase.IDLE
            }
        }
    }

    /**
     * If the package lookup throws, both values fall back to 0 and "".
     */
    val installedVersionCode: Long get() = runCatching { pkgInfo().longVersionCode }.getOrDefault(0L)
    val installedVersionName: String get() = runCatching { pkgInfo().versionName ?: "" }.getOrDefault("")
    private fun pkgInfo(): PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)

    /**
     * Example: available code 42 with dismissedCode 42 hides the banner in AVAILABLE and in
     * FAILED. While an update is in progress the banner always shows, whatever was dismissed.
     */
    val bannerWanted: Boolean get() = when (phase) {
        Phase.AVAILABLE -> enabled && (available?.versionCode ?: 0L) != dismissedCode
        Phase.NEEDS_PERMISSION, Phase.DOWNLOADING, Phase.VERIFYING, Phase.READY_TO_INSTALL -> true
        Phase.FAILED -> available != null && available!!.versionCode != dismissedCode
        else -> false
    }

    /**
     * Makes repeated start calls do nothing after the first.
     */
    private var started = false
    fun start() {
        if (started) return
        started = true
        // Queued on the single IO thread before any download can be queued, so leftovers from
        // earlier runs are removed first.
        io.execute { cleanUpOldDownloads() }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        runCatching {
            // If registration throws it is ignored, and only the startup check below runs.
            cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Let the new network settle before checking.
                    main.postDelayed({ check(false) }, 4_000)
                }
            })
        }
        // First unattended check, subject to the same gates.
        check(false)
    }

    /**
     * Typically reached when the user returns from the settings screen that
     * openInstallPermissionScreen opened.
     */
    fun onResume() {
        // If install permission was granted meanwhile, carry straight on.
        if (phase == Phase.NEEDS_PERMISSION && canInstall() && !held) startUpdate()
    }

    /**
     * Turning checks off does not stop work already running; turning them on runs an unattended
     * check at once, still throttled by the interval.
     */
    fun setChecksEnabled(on: Boolean) {
        enabled = on
        sp.edit().putBoolean(KEY_ENABLED, on).apply()
        if (on) check(false)
    }

    /**
     * Does nothing when no update is known. Leaving FAILED for AVAILABLE with matching codes makes
     * bannerWanted false.
     */
    fun dismiss() {
        val code = available?.versionCode ?: return
        dismissedCode = code
        sp.edit().putLong(KEY_DISMISSED_CODE, code).apply()
        if (phase == Phase.FAILED) phase = Phase.AVAILABLE
    }

    /**
     * Ask for the newest version. Cheap to call often: unattended calls are
     * throttled by the check interval.
     */
    fun check(force: Boolean) {
        // force skips the enabled, hold and interval gates but not the busy or offline gates.
        if (!force && !enabled) return
        // Held: unattended checks wait.
        if (!force && held) return
        // BUSY also holds NEEDS_PERMISSION and READY_TO_INSTALL, so no check replaces available
        // while an update is under way.
        if (phase in BUSY) return
        val now = System.currentTimeMillis()
        if (!force && !UpdateLogic.dueForCheck(sp.getLong(KEY_LAST_OK, 0L), now, config.intervalMs)) return

        if (!isOnline()) {
            if (force) status = "No internet right now. ${config.appName} will check when you're back online."
            return
        }

        // Kept so a failed check can return to AVAILABLE instead of dropping a known update.
        val before = phase
        phase = Phase.CHECKING
        if (force) status = "Checking..."
        io.execute {
            // A null result from fetchInfo counts as success and ends in UP_TO_DATE.
            val result = runCatching { fetchInfo() }
            main.post {
                result.onSuccess { info ->
                    // Recorded only after a GOOD answer. A bad or interrupted
                    // check must not silence the next quiet retry.
                    sp.edit().putLong(KEY_LAST_OK, System.currentTimeMillis()).apply()
                    if (info != null && UpdateLogic.isNewer(info.versionCode, installedVersionCode)) {
                        available = info
                        phase = Phase.AVAILABLE
                        status = "${config.appName} ${info.versionName} is ready."
                        // A forced check means "show it, I want this one",
                        // forget an earlier "Not now".
                        if (force && dismissedCode == info.versionCode) {
                            dismissedCode = 0L
                            sp.edit().remove(KEY_DISMISSED_CODE).apply()
                        }
                    } else {
                        available = null
                        phase = Phase.UP_TO_DATE
                        status = "You have the newest version."
                    }
                }
                result.onFailure {
                    Log.i(TAG, "update check skipped: ${it.javaClass.simpleName}")
                    // A failed check never clears available; it restores AVAILABLE only if that
                    // was the phase before the check.
                    phase = if (before == Phase.AVAILABLE && available != null) Phase.AVAILABLE else Phase.IDLE
                    if (force) status = "Couldn't check right now. That's fine, try again later."
                }
            }
        }
    }

    /** Download and verify, then hand off to the system installer. */
    fun startUpdate() {
        // Needs a known update, and nothing starts while held or while a check or download is
        // running.
        val info = available ?: return
        if (held) return
        if (phase == Phase.CHECKING || phase == Phase.DOWNLOADING || phase == Phase.VERIFYING) return

        // Re-present a verified APK without spending the download again. It is
        // re-verified first, a cached file never gets a free pass to install.
        if (phase == Phase.READY_TO_INSTALL) {
            val cached = verifiedApk
            if (cached != null && cached.isFile) {
                install()
                return
            }
        }

        // Without install permission it stops here; onResume restarts this method once the
        // permission is granted.
        if (!canInstall()) {
            phase = Phase.NEEDS_PERMISSION
            openInstallPermissionScreen()
            return
        }

        // Cleared before queuing so an earlier cancel or hold does not abort the new download.
        cancelRequested = false
        progress = 0
        phase = Phase.DOWNLOADING
        io.execute {
            val result = runCatching { downloadAndVerify(info) }
            main.post {
                result.onSuccess {
                    verifiedApk = it
                    phase = Phase.READY_TO_INSTALL
                    install()
                }
                result.onFailure {
                    Log.i(TAG, "update download stopped: ${it.message}")
                    // A cancellation or a hold backs out quietly, anything
                    // worse gets a real message.
                    phase = if (cancelRequested || held) Phase.AVAILABLE else Phase.FAILED
                    status = when {
                        cancelRequested -> ""
                        it is SecurityException ->
                            "The download didn't match what we published, so ${config.appName} didn't install it. Nothing changed."
                        else -> "The download didn't finish. Nothing changed. Try again on Wi-Fi."
                    }
                }
            }
        }
    }

    /**
     * Written on the main thread and read by the download loop on the IO thread.
     */
    @Volatile
    private var cancelRequested = false

    fun cancel() { cancelRequested = true }

    /**
     * Opens this package's "install unknown apps" settings page; if that fails it is ignored and
     * the phase stays NEEDS_PERMISSION.
     */
    fun openInstallPermissionScreen() {
        runCatching {
            app.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Reports false when the connectivity service is missing or the query throws.
     */
    val isMetered: Boolean get() = runCatching {
        app.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: false
    }.getOrDefault(false)

    // ─── plumbing ───

    private fun canInstall(): Boolean = app.packageManager.canRequestPackageInstalls()

    /**
     * Only the INTERNET capability of the active network is tested; any failure counts as offline.
     */
    private fun isOnline(): Boolean = runCatching {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return false
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)

    /**
     * Redirects are not followed, so a 3xx answer fails the callers' 200 check instead of being
     * followed to another host.
     */
    private fun open(url: String, connectMs: Int, readMs: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = connectMs
            readTimeout = readMs
            setRequestProperty("User-Agent", config.userAgent)
            // Force a fresh answer, a cached check can hide a real update.
            setRequestProperty("Cache-Control", "no-cache")
        }

    private fun fetchInfo(): UpdateInfo? {
        // A URL that fails the allowlist returns null, which check shows as up to date.
        if (!UpdateLogic.isAllowedUrl(config.checkUrl, config.allowedHost)) return null
        val c = open(config.checkUrl, 10_000, 15_000)
        try {
            c.setRequestProperty("Accept", "application/json")
            if (c.responseCode != 200) throw IllegalStateException("http ${c.responseCode}")
            // At most 64 KiB of the body is read; anything longer reaches parse cut short.
            val text = c.inputStream.use { it.readNBytesCompat(64 * 1024).toString(Charsets.UTF_8) }
            return UpdateLogic.parse(text, config.allowedHost)
        } finally {
            c.disconnect()
        }
    }

    /** App-specific staging dir, on external storage when available. */
    private fun updatesDir(): File {
        // getExternalFilesDir can return null when shared storage is unavailable, so internal
        // files are used instead.
        val root = app.getExternalFilesDir(null) ?: app.filesDir
        return File(root, "updates").apply { mkdirs() }
    }

    private fun downloadAndVerify(info: UpdateInfo): File {
        val dir = updatesDir()
        // Empties the staging folder so only this version's part or apk file exists.
        dir.listFiles()?.forEach { it.delete() }
        val part = File(dir, "update-${info.versionCode}.part")

        open(info.url, 20_000, 30_000).let { c ->
            try {
                if (c.responseCode != 200) throw IllegalStateException("http ${c.responseCode}")
                // Expected size is the positive Content-Length, else sizeBytes from the info; if
                // neither is positive, no progress is posted and the length check is skipped.
                val total = c.contentLengthLong.takeIf { it > 0 } ?: info.sizeBytes
                val buf = ByteArray(65536)
                var done = 0L
                var lastPct = -1
                c.inputStream.use { input ->
                    part.outputStream().use { out ->
                        while (true) {
                            if (cancelRequested) throw IllegalStateException("cancelled")
                            val n = input.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) {
                                // Example: 3,000,000 of 12,000,000 bytes gives 25.
                                val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                                // Posting only on change limits progress updates to about 101
                                // posts per download.
                                if (pct != lastPct) {
                                    lastPct = pct
                                    main.post { progress = pct }
                                }
                            }
                        }
                    }
                }
                // A truncated file must never even reach the byte comparison.
                if (total > 0 && done != total) throw IllegalStateException("short download $done/$total")
            } finally {
                c.disconnect()
            }
        }

        // The phase change is posted, but hashing runs right away on this IO thread.
        main.post { phase = Phase.VERIFYING }
        // The SecurityException makes startUpdate show the "didn't match what we published"
        // message.
        if (!UpdateLogic.sha256Matches(part, info.sha256)) {
            part.delete()
            throw SecurityException("sha256 mismatch")
        }

        val final = File(dir, "update-${info.versionCode}.apk")
        // If rename fails, the part is copied to the apk name and then removed.
        if (!part.renameTo(final)) {
            part.copyTo(final, overwrite = true)
            part.delete()
        }

        // Check package name and version code before the installer ever sees it.
        val parsed = app.packageManager.getPackageArchiveInfo(final.absolutePath, 0)
        // Also a SecurityException, so a package with the wrong name or version code gets the same
        // mismatch message.
        if (parsed == null || parsed.packageName != app.packageName || parsed.longVersionCode != info.versionCode) {
            final.delete()
            throw SecurityException("apk is not ${app.packageName} v${info.versionCode}")
        }
        return final
    }

    /** Re-verify right before install, then open the system installer. */
    private fun install() {
        // Returns silently unless a verified file and its update info are both present and no hold
        // is raised.
        val apk = verifiedApk ?: return
        val info = available ?: return
        if (held) return
        io.execute {
            // The hash is recomputed on the IO thread just before every install attempt, including
            // re-presenting a cached file.
            val ok = UpdateLogic.sha256Matches(apk, info.sha256)
            main.post {
                if (!ok) {
                    apk.delete()
                    verifiedApk = null
                    phase = Phase.FAILED
                    status = "The download didn't check out. Nothing changed."
                    return@post
                }
                // The hold may have been raised while verifying.
                if (held) return@post
                runCatching {
                    // getUriForFile throws if no FileProvider with this authority covers the file;
                    // that error is caught below and shown as FAILED.
                    val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", apk)
                    app.startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                }.onFailure {
                    // Also covers the case where no activity can handle the install intent.
                    phase = Phase.FAILED
                    status = "Couldn't open the installer on this phone."
                }
            }
        }
    }

    /**
     * Set only after downloadAndVerify succeeds and cleared when re-verification fails; read and
     * written on the main thread.
     */
    private var verifiedApk: File? = null

    /**
     * Errors are swallowed; a leftover file is deleted again before the next download.
     */
    private fun cleanUpOldDownloads() {
        runCatching { updatesDir().listFiles()?.forEach { it.delete() } }
    }

    /**
     * Reads until max bytes or end of stream; for example, max 65,536 with the 8,192-byte buffer
     * takes at most 8 reads.
     */
    private fun InputStream.readNBytesCompat(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() < max) {
            val n = read(buf, 0, minOf(buf.size, max - out.size()))
            if (n <= 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    companion object {
        private const val TAG = "AppUpdater"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_DISMISSED_CODE = "dismissed_code"
        private const val KEY_LAST_OK = "last_ok_at"

        /**
         * Phases in which check does nothing.
         */
        private val BUSY = setOf(Phase.CHECKING, Phase.DOWNLOADING, Phase.VERIFYING, Phase.NEEDS_PERMISSION, Phase.READY_TO_INSTALL)

        @Volatile private var instance: AppUpdater? = null

        /**
         * Double-checked locking: the first call creates the instance, and the config passed on
         * later calls is ignored.
         */
        fun get(context: Context, config: UpdaterConfig): AppUpdater =
            instance ?: synchronized(this) {
                instance ?: AppUpdater(context, config).also { instance = it }
            }
    }
}
