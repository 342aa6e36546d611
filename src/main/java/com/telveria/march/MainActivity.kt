package com.telveria.march

import android.Manifest
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat
import com.telveria.march.sms.TextMode
import com.telveria.march.ui.AppActions
import com.telveria.march.ui.MarchApp
import com.telveria.march.ui.MarchTheme

class MainActivity : ComponentActivity() {

    private val vm: MarchViewModel by viewModels()

    // system services
    private val keyguard: KeyguardManager by lazy { getSystemService(KeyguardManager::class.java) }
    /**
     * Set only by onToggleText just before it asks for SMS permission, and cleared in the result
     * callback, so other permission results never turn texting on.
     */
    private var pendingTextOn = false

    // base permission request at RUNTIME: microphone, location, notifications
    private val basePerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        vm.onPermissionsChanged()
    }

    // SMS permission result: texting is turned on either way; without SEND_SMS the user is told
    // that sending falls back to a one-tap alert.
    private val smsPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        vm.onPermissionsChanged()
        if (pendingTextOn) {
            // Cleared before the toggle changes, so a later permission result cannot turn texting
            // on a second time.
            pendingTextOn = false
            vm.changeTextToggle(true)
            if (results[Manifest.permission.SEND_SMS] != true)
                Toast.makeText(this, "Auto-texting is blocked. You'll get an alert to send with one tap.", Toast.LENGTH_LONG).show()
        }
    }

    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { refreshLocked() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))

        // Show over the lock screen and wake the screen.
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        // Re-check lock state the instant the user unlocks (USER_PRESENT) — faster than onResume alone.
        ContextCompat.registerReceiver(this, unlockReceiver, IntentFilter(Intent.ACTION_USER_PRESENT),
            ContextCompat.RECEIVER_EXPORTED)

        val actions = AppActions(
            call = ::openDialer, toggleText = ::onToggleText,
            requestBasePermissions = ::requestBase, share = ::shareText,
            openSettings = ::openSettings,
            tapSend = ::openTapSend,
        )
        setContent {
            MarchTheme {
                // Keep the screen awake while a session is active.
                LaunchedEffect(vm.sessionActive) {
                    if (vm.sessionActive) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                MarchApp(vm, actions)
            }
        }
        // Prompts for permissions only on first creation, after the disclaimer, when the
        // microphone or location is missing, and while unlocked, so no dialog appears over the
        // lock screen or after a rotation.
        if (savedInstanceState == null && vm.disclaimerAccepted && (!vm.hasMic || !vm.hasLocation) && !keyguard.isKeyguardLocked)
            requestBase()
        // Handle the deep link that launched the activity (only on a fresh start, not a recreation).
        handleIntent(intent, freshLaunch = savedInstanceState == null)
        vm.updater.start()                           // begin checking for app updates
    }

    // A deep link delivered while the activity is already open.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Every delivered intent counts as a fresh launch. setIntent runs first so the activity's
        // intent is the latest one.
        handleIntent(intent, freshLaunch = true)
    }

    /** Apply a deep-link intent (start screen, or TAP_SEND → compose-and-send). */
    private fun handleIntent(intent: Intent?, freshLaunch: Boolean) {
        if (intent == null) return
        val openStart = intent.getBooleanExtra(EXTRA_OPEN_START, false)
        // The start-screen extra returns early, so an intent carrying it is never also handled as
        // TAP_SEND.
        if (openStart && freshLaunch) {
            vm.showHandoff = false
            // During an active session the start screen is First Aid instead of Home.
            vm.tab = if (vm.sessionActive) Tab.FIRST_AID else Tab.HOME
            return
        }
        // A "Tap to send" alert: open the composer.
        if (intent.action == ACTION_TAP_SEND && freshLaunch) openTapSend()
    }

    override fun onResume() {
        super.onResume()
        refreshLocked()
        vm.onPermissionsChanged()    // permission toggled in system Settings while we were away
        vm.updater.onResume()
    }
    override fun onDestroy() {
        // runCatching keeps teardown going if unregistering throws.
        runCatching { unregisterReceiver(unlockReceiver) }
        super.onDestroy()
    }

    /**
     * Called from onResume and on USER_PRESENT, so vm.locked follows the keyguard after each
     * unlock.
     */
    private fun refreshLocked() { vm.locked = keyguard.isKeyguardLocked }

    private fun openSettings() {
        // If the phone is unlocked, go straight in.
        if (!keyguard.isKeyguardLocked) { vm.locked = false; vm.tab = Tab.SETTINGS; return }
        // Otherwise Settings opens only after the user unlocks the phone.
        keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() { vm.locked = false; vm.tab = Tab.SETTINGS }
            override fun onDismissCancelled() { Toast.makeText(this@MainActivity, "Unlock the phone to open Settings.", Toast.LENGTH_SHORT).show() }
            override fun onDismissError() { Toast.makeText(this@MainActivity, "Unlock the phone to open Settings.", Toast.LENGTH_SHORT).show() }
        })
    }

    // ---- permission requests ------------------------------------------------

    private fun requestBase() = basePerms.launch(arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS
    ))

    private fun onToggleText(on: Boolean) {
        // Turning texting off needs no contact or permission check.
        if (!on) { vm.changeTextToggle(false); return }
        // Texting cannot be turned on without a valid contact. The user is sent to Settings, which
        // may ask for an unlock first.
        if (!vm.contactValid) {
            Toast.makeText(this, "Set an emergency contact number in Settings first.", Toast.LENGTH_LONG).show()
            openSettings(); return
        }
        // With SMS permission already held, texting turns on at once. Otherwise the smsPerms
        // callback turns it on after the user answers.
        if (vm.hasSms) vm.changeTextToggle(true)
        else { pendingTextOn = true; smsPerms.launch(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)) }
    }

    // ---- tap-to-send ---------------------------------------------------------

    /** Compose-and-send: open the user's own SMS app with the prepared message. Needs no SMS permission. */
    private fun openTapSend() {
        // AUTO mode skips the payload, lock and composer steps.
        if (vm.textMode == TextMode.AUTO) { vm.sendTextNow(); return }   // Auto mode sends without the composer
        val payload = vm.tapSendPayload()
        if (payload == null) {
            Toast.makeText(this, "Set an emergency contact number in Settings first.", Toast.LENGTH_LONG).show()
            return
        }
        // When locked, dismiss the keyguard first so the composer opens (same pattern as the other lock gates).
        if (keyguard.isKeyguardLocked) {
            keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() { vm.locked = false; launchComposer(payload) }
                override fun onDismissCancelled() {
                    Toast.makeText(this@MainActivity, "Unlock the phone to send your location text.", Toast.LENGTH_LONG).show()
                }
            })
            return
        }
        launchComposer(payload)
    }

    private fun launchComposer(payload: Pair<String, String>) {
        // The first value is the SMS URI and the second the message text, passed as the "sms_body"
        // extra.
        val (uri, body) = payload
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(uri)).apply {
            putExtra("sms_body", body)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // onTapSendOpened runs only if startActivity did not throw.
        try { startActivity(intent); vm.onTapSendOpened() }
        catch (e: Exception) {
            Toast.makeText(this, "No messaging app found. Text your location to your contact yourself.", Toast.LENGTH_LONG).show()
        }
    }

    // ---- dialer + share -----------------------------------------------------

    private fun openDialer() {
        // ACTION_DIAL only pre-fills the number, so it needs no call permission. onDialerOpened
        // runs only when the dialer starts.
        try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${vm.emergencyNumber}"))); vm.onDialerOpened() }
        catch (e: Exception) { Toast.makeText(this, "Could not open the dialer. Dial ${vm.emergencyNumber} yourself.", Toast.LENGTH_LONG).show() }
    }

    private fun shareText(text: String) {
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }, "Share handoff"))
    }

    companion object {
        /** Deep-link extra that opens the start screen. */
        const val EXTRA_OPEN_START = "com.telveria.march.OPEN_START"

        /** Deep-link action of the "Tap to send" alert: open the composer. */
        const val ACTION_TAP_SEND = "com.telveria.march.TAP_SEND"

        /** A launch intent that opens the start screen. */
        fun startScreenIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_OPEN_START, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
