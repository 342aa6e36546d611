/*
 * Drives MainActivity under Robolectric through each user job, from the disclaimer to the care
 * log, and checks both the screen and the MarchViewModel behind it. Every test begins with launch,
 * which grants permissions, can mark the disclaimer accepted, starts the activity and keeps its
 * scenario so close can shut it afterwards. The empty compose rule attaches to whichever activity
 * is on screen, and click and shows find nodes by their text. Speech, recognition, location and
 * telephony are fed through Robolectric shadows. The main looper is idled so that posted work runs
 * before each assertion.
 */
package com.telveria.march

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.view.WindowManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telveria.march.data.Prefs
import com.telveria.march.location.Coords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The app's jobs, each run from its start (MainActivity) under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    /**
     * The empty rule starts no activity of its own; it queries the compose content of activities
     * that launch starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Set only by launch; each relaunch replaces it, so vm and shadow lookups always read the
     * newest activity.
     */
    private lateinit var activity: MainActivity
    /**
     * Holds every scenario that launch starts, so close can shut them all after the test; a test
     * may remove one and close it early to relaunch.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * A getter rather than a stored value: each read asks the current activity's ViewModelStore,
     * so it returns the same instance the UI is using, even after a relaunch.
     */
    private val vm: MarchViewModel get() = ViewModelProvider(activity)[MarchViewModel::class.java]

    /**
     * Grants are applied before the activity starts, so its permission checks see them at
     * creation. When accepted is false, the disclaimer pref is left untouched. The grants argument
     * follows a defaulted parameter, so callers pass it by name.
     */
    private fun launch(accepted: Boolean = true, vararg grants: String, intent: Intent? = null) {
        shadowOf(app).grantPermissions(*grants)
        if (accepted) Prefs(app).disclaimerAccepted = Prefs.DISCLAIMER_VERSION
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
        scenarios += scenario
        // onActivity runs on the main thread and captures the live instance for vm and the
        // shadows.
        scenario.onActivity { activity = it }
        // Waits for the first composition, so the first query finds the start screen.
        compose.waitForIdle()
    }

    /**
     * With substring true, any node whose text contains the given text matches; otherwise the
     * whole text must match.
     */
    private fun click(text: String, substring: Boolean = false) {
        val node = compose.onNode(hasText(text, substring))
        // performScrollTo throws for a node outside a scrollable parent; runCatching drops that
        // failure so the click still happens.
        runCatching { node.performScrollTo() }
        node.performClick()
        // Lets recomposition and navigation settle before the next query.
        compose.waitForIdle()
    }
    /**
     * Fails if no node matches, and also if more than one does, because onNode expects a single
     * node.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.onNode(hasText(text, substring)).assertExists()

    /**
     * freshProcess runs before every test.
     */
    @Before fun fresh() = freshProcess()
    @After fun close() = scenarios.forEach { it.close() }

    /** The text-to-speech engine reports ready, as the device's engine would. */
    private fun ttsReady(): ShadowTextToSpeech {
        // Pending main-thread work runs first, so a TextToSpeech the app creates from posted work
        // exists before the latest instance is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow does not call the init listener by itself; reporting SUCCESS here is what
        // lets the app start speaking.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    private fun startMarch() { click("First Aid"); click("Injury: full M.A.R.C.H.") }

    /**
     * Sets the service state on the shadow TelephonyManager; the app sees it only through its own
     * listener, so callers idle the looper afterwards.
     */
    private fun signal(state: Int) = shadowOf(app.getSystemService(TelephonyManager::class.java))
        .setServiceState(ServiceState().apply { this.state = state })

    @Test
    fun start_disclaimerThenBasePermissions() {
        launch(accepted = false)
        // The activity must be allowed to show over the lock screen even before the disclaimer is
        // accepted.
        assertTrue(shadowOf(activity).showWhenLocked)
        click("I UNDERSTAND")
        assertEquals(Prefs.DISCLAIMER_VERSION, Prefs(app).disclaimerAccepted)
        // After acceptance, the app asks for at least these three permissions in one request;
        // containsAll tolerates others.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
        shows("M.A.R.C.H.")
    }

    @Test
    fun home_twoSecondHoldStartsMarchAndKeepsTheScreenOn() {
        launch()
        shows("READY"); shows("Signal ?"); shows("WORKS OFFLINE", substring = true)
        val hold = compose.onNode(hasText("TO START", substring = true)).performScrollTo()
        // With auto-advance off, the clock moves only by advanceTimeBy, which makes the hold
        // lengths exact.
        compose.mainClock.autoAdvance = false
        hold.performTouchInput { down(center) }; compose.mainClock.advanceTimeBy(1_000)
        // A 1-second hold followed by 3 seconds after release must not start: time after release
        // does not count toward the hold.
        hold.performTouchInput { up() }; compose.mainClock.advanceTimeBy(3_000)
        assertFalse(vm.sessionActive)
        // A 2.1-second hold is just past the two-second threshold.
        hold.performTouchInput { down(center) }; compose.mainClock.advanceTimeBy(2_100)
        // The release goes through the root, which exists whatever screen is shown once the
        // session starts.
        compose.onRoot().performTouchInput { up() }
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        assertTrue(vm.sessionActive)
        shows("IS IT SAFE?")
        // The infix and binds tighter than !=, so this masks the flags first and then tests for a
        // non-zero result.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Leaving the coaching screen keeps the session running and shows it on Home.
        click("Home"); shows("COACHING IS RUNNING", substring = true); shows("RUNNING")
    }

    @Test
    fun firstAid_startOnAProtocolStartsAtItsStartNode() {
        launch()
        click("First Aid")
        // Every protocol in the loaded book must be listed on the First Aid tab.
        shows("CALL 112"); vm.book.protocols.forEach { shows(it.title) }
        click("Choking")
        assertEquals("ch-check", vm.node?.id)
        shows("CAN THEY COUGH OR SPEAK?")
    }

    @Test
    fun coaching_choicesActionsBackAndEnd() {
        launch()
        startMarch()
        click("Yes: safe"); shows("SCENE CHECKED")
        // This choice path reaches and confirms the tourniquet step, which stamps tourniquetAt.
        listOf("Called for help", "Yes: heavy bleeding", "Arm or leg", "Yes: I have one", "Tourniquet is on").forEach { click(it) }
        val tq = vm.incident!!.tourniquetAt!!
        // The banner formats the stamp with the device's zone, so the expectation uses the same
        // zone.
        shows("Tourniquet went on at ${com.telveria.march.log.TimeFmt.clock(tq, java.time.ZoneId.systemDefault())}", substring = true)
        shows("ON AT", substring = true)
        // BACK returns to the node where the tourniquet choice was made.
        click("BACK"); assertEquals("m-tq", vm.node?.id)
        // Choosing the tourniquet again after BACK must continue the same path, this time on to
        // CPR.
        listOf("Tourniquet is on", "Yes: stopped", "No: that's all", "No: not responding", "Airway open", "No: not breathing or only gasping").forEach { click(it) }
        shows("CPR BEAT ON: 110 per minute")
        val tts = ttsReady()
        // Moves the looper's clock 5 minutes ahead, so delayed speech scheduled during the session
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5))
        assertTrue(tts.lastSpokenText.startsWith("Quick safety check."))
        // END only asks; END NOW confirms and closes the session.
        click("END"); click("END NOW")
        assertFalse(vm.sessionActive); assertEquals(Tab.HOME, vm.tab)
    }

    @Test
    fun voice_speaksEachStepAndRoutesWhatItHears() {
        val recognizer = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } }
        // Registers a resolvable RecognitionService, so the platform reports a recognizer as
        // available.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        launch(grants = arrayOf(Manifest.permission.RECORD_AUDIO))
        val tts = ttsReady()
        startMarch()
        // Idling lets the first node's speech go out before it is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(vm.node!!.speech, tts.lastSpokenText)
        fun hear(text: String) {
            // Idling first lets the app create and start its recognizer, so the latest shadow is
            // the one that is listening.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
            shadowOf(Looper.getMainLooper()).idle()
        }
        hear("yes it's safe"); assertEquals("call", vm.node?.id)
        // A hazard word jumps from any node to its hazard node and speaks that node.
        hear("there's a rattlesnake"); assertEquals("hz-snake", vm.node?.id)
        assertTrue(tts.lastSpokenText.startsWith("Hazard. Check your safety first."))
        // Back from the hazard returns to the node that was showing when the hazard was heard.
        hear("go back"); assertEquals("call", vm.node?.id)
        hear("banana"); assertTrue(tts.lastSpokenText.startsWith("I heard: banana. Say "))
        // After two no-match errors in a row, the app speaks the current node's options prompt.
        repeat(2) { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(com.telveria.march.protocol.IntentMatcher.optionsPrompt(vm.node!!), tts.lastSpokenText)
        // The toggle's text holds a line break; tapping it turns hands-free off and stores that in
        // Prefs.
        click("HANDS-FREE\nON"); assertFalse(Prefs(app).handsFree)
    }

    @Test
    fun location_gpsFixFillsTheCardIsSavedAndReadAloud() {
        // The provider must be enabled before launch, so the app's location request has a source.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launch(grants = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        val tts = ttsReady()
        val loc = Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.8977; longitude = -77.0365; accuracy = 10f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        compose.waitForIdle()
        shows("38.89770 N\n77.03650 W")
        assertEquals(38.8977, Prefs(app).lastFix()!!.lat, 0.0)
        // Accuracy is 10 m, and 10 × 3.28084 = 32.8, which rounds to 33 ft.
        click("SHOW COORDINATES"); shows(Coords.usng(38.8977, -77.0365)!!); shows("Accuracy +/- 33 ft.", substring = true)
        click("Update fix")
        assertTrue(tts.lastSpokenText.startsWith("Latitude. three, eight, point"))
        // Reading the fix aloud also adds an entry to the incident log.
        assertTrue(vm.incident!!.entries.any { it.text.startsWith("Location read aloud") })
    }

    @Test
    fun call_dialsTheNetworksCountryElseTheSims() {
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // With an empty network country, the number comes from the SIM country, here "au", giving
        // 000.
        tm.setNetworkCountryIso(""); tm.setSimCountryIso("au")
        launch()
        click("CALL 000")
        val dial = shadowOf(app).nextStartedActivity
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.action); assertEquals("tel:000", dial.dataString)
        tm.setNetworkCountryIso("nz")
        // Closes the first activity so the compose rule sees only the relaunched one.
        scenarios.removeFirst().close()
        launch()
        // Once the network reports a country ("nz"), it takes precedence over the SIM and the
        // button reads CALL 111.
        shows("CALL 111")
    }

    @Test
    fun signalWatch_speaksWhenServiceReturnsDuringASession() {
        // Set before launch, so the app reads no service at start.
        signal(ServiceState.STATE_OUT_OF_SERVICE)
        launch(grants = arrayOf(Manifest.permission.READ_PHONE_STATE))
        val tts = ttsReady()
        shows("No service")
        startMarch()
        signal(ServiceState.STATE_IN_SERVICE)
        shadowOf(Looper.getMainLooper()).idle()
        // The spoken line is heard only because service returned while a session is active.
        assertEquals("You have signal. Call 112 now. Tap the call button.", tts.lastSpokenText)
        click("Home"); shows("Signal")
    }

    @Test
    fun handoff_linesReadAloudAndShare() {
        launch()
        val tts = ttsReady()
        startMarch(); click("Yes: safe")
        click("HANDOFF")
        shows("Steps:"); shows("Is it safe?: Yes: safe", substring = true)
        click("READ ALOUD"); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tts.lastSpokenText.startsWith("Handoff summary."))
        click("SHARE")
        // SHARE starts a chooser; the text being shared is in the intent wrapped under
        // EXTRA_INTENT.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("M.A.R.C.H. handoff"))
        // CLOSE leaves the handoff screen and returns to coaching.
        click("CLOSE"); shows("CALL FOR HELP")
    }

    @Test
    fun knowledge_showsTheBookWithNoProblemsAndOpensNodes() {
        launch()
        click("Knowledge")
        shows("Content version ${vm.book.version}")
        // The knowledge screen shows a problem notice only if the content check finds problems;
        // none must be found.
        compose.onNode(hasText("Content check found", substring = true)).assertDoesNotExist()
        // Items in a lazy list that are off screen are not composed, so the container must scroll
        // to the node before click can find it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("M: Massive bleeding"))
        click("M: Massive bleeding"); click("Massive bleeding?")
        shows("Source: ", substring = true)
    }

    @Test
    fun settings_opensAfterAnUnlockAndSavesTheContact() {
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        launch()
        click("Settings")
        // While the keyguard is locked, Settings does not open.
        assertEquals(Tab.HOME, vm.tab)
        keyguard.setKeyguardLocked(false)
        compose.waitForIdle()
        // The open request completes by itself once the keyguard reports unlocked, with no second
        // tap.
        assertEquals(Tab.SETTINGS, vm.tab)
        compose.onNode(hasText("Contact phone number")).performTextReplacement("+1 (555) 010-2030")
        compose.onNode(hasText("Contact name")).performTextReplacement("Sam")
        click("SAVE")
        // The number is stored exactly as typed, formatting included.
        assertEquals("+1 (555) 010-2030", Prefs(app).contactNumber)
        assertTrue(vm.contactValid)
        shows("Sam", substring = true); shows("Speech rate: 90%"); shows("Check for updates")
    }

    @Test
    fun careLog_everyEntryIsSavedAndTheIncidentSurvivesARestart() {
        launch()
        startMarch(); click("Yes: safe")
        // The choice is written to the saved incident JSON as soon as it is made, not when the app
        // closes.
        assertTrue(Prefs(app).incidentJson.contains("Yes: safe"))
        // This extra activity is started and closed outside scenarios, so close does not track it.
        ActivityScenario.launch(MainActivity::class.java).close()
        launch()
        // The relaunched activity's ViewModel must restore the saved incident.
        assertNotNull(vm.incident)
        click("END"); click("END NOW")
    }
}
