package com.telveria.march.sms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.telephony.ServiceState
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telveria.march.MainActivity
import com.telveria.march.data.Prefs
import com.telveria.march.freshProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** "Text it when I have signal": armed from a session with no signal, carried out when service returns. */
@RunWith(RobolectricTestRunner::class)
class SignalWatcherServiceTest {

    /**
     * The rule starts no activity itself, because each test launches MainActivity through
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun fresh() = freshProcess()

    /**
     * Sets the shadow TelephonyManager's service state; listeners that post to the main looper
     * react only after the looper idles.
     */
    private fun signal(state: Int) = shadowOf(app.getSystemService(TelephonyManager::class.java))
        .setServiceState(ServiceState().apply { this.state = state })

    /** Starts a session with texting on and no signal, then runs the service the app asked for. */
    private fun armAndRunWatcher(vararg grants: String): ActivityScenario<MainActivity> {
        // READ_PHONE_STATE is always granted; passing SEND_SMS as well selects automatic sending,
        // otherwise tap-to-send.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, *grants)
        Prefs(app).apply {
            disclaimerAccepted = Prefs.DISCLAIMER_VERSION
            contactName = "Sam"; contactNumber = "+1 (555) 010-2030"; textWhenSignal = true
        }
        // No service before launch, so starting the session queues the text rather than sending
        // it.
        signal(ServiceState.STATE_OUT_OF_SERVICE)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        // The speech engine's init callback is fired by hand with SUCCESS so spoken output is
        // enabled.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithText("First Aid").performClick()
        compose.onNodeWithText("Injury: full M.A.R.C.H.", substring = true).performClick()
        assertEquals(QueueStatus.QUEUED, Prefs(app).queue.status)
        // Robolectric only records started services, so the test builds SignalWatcherService from
        // that same intent and runs create and startCommand itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(SignalWatcherService::class.java.name, started.component?.className)
        Robolectric.buildService(SignalWatcherService::class.java, started).create().startCommand(0, 1)
        assertEquals(QueueStatus.QUEUED, Prefs(app).queue.status)
        // Idling after the switch to in service lets the service react and act on the queued text.
        signal(ServiceState.STATE_IN_SERVICE)
        shadowOf(Looper.getMainLooper()).idle()
        return scenario
    }

    @Test
    fun auto_sendsOneSmsWhenServiceReturnsAndReportsTheResult() {
        armAndRunWatcher(Manifest.permission.SEND_SMS)
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("+15550102030", sms.destinationAddress)
        // The text uses the default "Someone" as the sender, not the contact name "Sam".
        assertTrue(sms.text.startsWith("EMERGENCY: Someone needs help."))
        assertEquals(QueueStatus.SENDING, Prefs(app).queue.status)
        // Firing the sent PendingIntent with RESULT_OK stands for the radio's report, which should
        // mark SENT, stop the service and speak a confirmation.
        sms.sentIntent.send(app, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(QueueStatus.SENT, Prefs(app).queue.status)
        assertEquals(SignalWatcherService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals("Your location text just went out.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun signalDrop_requeuesUntilTheAttemptsRunOut() {
        armAndRunWatcher(Manifest.permission.SEND_SMS)
        // armAndRunWatcher already made the first send; each no-service result requeues and the
        // out-then-in toggle triggers the next try, and after the last try the toggle finds the
        // attempts used up and fails the text.
        repeat(LocationText.MAX_SEND_ATTEMPTS) {
            shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
                .sentIntent.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(QueueStatus.QUEUED, Prefs(app).queue.status)
            signal(ServiceState.STATE_OUT_OF_SERVICE); signal(ServiceState.STATE_IN_SERVICE)
        }
        assertEquals(QueueStatus.FAILED, Prefs(app).queue.status)
    }

    @Test
    fun tapToSend_notifiesAndTheNotificationOpensTheMessagingApp() {
        // Without SEND_SMS the watcher is in tap mode; the first activity is closed so the
        // notification's intent opens a fresh one.
        armAndRunWatcher().close()
        assertEquals(QueueStatus.TAP_READY, Prefs(app).queue.status)
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString("android.title") == LocationText.TAP_TITLE }
        val tap = shadowOf(alert.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap)
        shadowOf(Looper.getMainLooper()).idle()
        // Started activities are drained until the SMS composer, since the relaunch records
        // MainActivity first.
        val composer = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_SENDTO }
        assertEquals("smsto:+15550102030", composer.dataString)
        assertTrue(composer.getStringExtra("sms_body")!!.startsWith("EMERGENCY"))
        assertEquals(QueueStatus.HANDED_OFF, Prefs(app).queue.status)
    }
}
