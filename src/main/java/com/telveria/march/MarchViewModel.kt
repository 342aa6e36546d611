package com.telveria.march

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telveria.march.data.Prefs
import com.telveria.march.location.Coords
import com.telveria.march.location.GpsTracker
import com.telveria.march.log.HandoffReport
import com.telveria.march.log.Incident
import com.telveria.march.log.LogEntry
import com.telveria.march.log.TimeFmt
import com.telveria.march.protocol.Choice
import com.telveria.march.protocol.Command
import com.telveria.march.protocol.Heard
import com.telveria.march.protocol.IntentMatcher
import com.telveria.march.protocol.IntentRouter
import com.telveria.march.protocol.Node
import com.telveria.march.protocol.Placeholders
import com.telveria.march.protocol.ProtocolBook
import com.telveria.march.protocol.ProtocolRunner
import com.telveria.march.protocol.ProtocolValidator
import com.telveria.march.sms.EmergencyNumber
import com.telveria.march.sms.Fix
import com.telveria.march.sms.LocationText
import com.telveria.march.sms.QueueState
import com.telveria.march.sms.QueueStatus
import com.telveria.march.sms.SignalWatcherService
import com.telveria.march.sms.TextMode
import com.telveria.march.update.AppUpdater
import com.telveria.march.update.UpdaterConfig
import com.telveria.march.voice.Metronome
import com.telveria.march.voice.OfflineVoice
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.time.ZoneId

class MarchViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx: Context = app.applicationContext
    private val zone: ZoneId get() = ZoneId.systemDefault()

    val prefs = Prefs(ctx)

    /** Protocol book, loaded offline. Fail loud if it is malformed. */
    val book: ProtocolBook = ProtocolBook.parse(
        ctx.assets.open("protocols.json").bufferedReader().use { it.readText() }
    )
    val bookProblems: List<String> = ProtocolValidator.problems(book)

    private val runner = ProtocolRunner(book)
    private val router: IntentRouter = IntentMatcher

    // --- navigation state ---
    var tab by mutableStateOf(Tab.HOME)
    var showHandoff by mutableStateOf(false)

    /**
     * Acceptance counts only for this exact version string, the same one acceptDisclaimer writes.
     * Changing it asks every user again.
     */
    var disclaimerAccepted by mutableStateOf(prefs.disclaimerAccepted == Prefs.DISCLAIMER_VERSION)
        private set

    // --- incident state ---
    var now by mutableLongStateOf(System.currentTimeMillis())
        private set
    var sessionActive by mutableStateOf(false)
        private set
    var node by mutableStateOf<Node?>(null)
        private set
    var sceneChecked by mutableStateOf(false)
        private set

    /**
     * A missing or unreadable saved incident gives null rather than a crash at startup.
     */
    var incident by mutableStateOf(
        runCatching { Incident.fromJson(prefs.incidentJson) }.getOrNull()
    )
        private set

    val canGoBack: Boolean get() = runner.canGoBack

    // --- voice/audio state ---
    var handsFree by mutableStateOf(prefs.handsFree); private set
    var quiet by mutableStateOf(false); private set
    var listening by mutableStateOf(false); private set
    var speaking by mutableStateOf(false); private set
    var heardLine by mutableStateOf(""); private set
    var voiceNotice by mutableStateOf(""); private set
    var voices by mutableStateOf<List<String>>(emptyList()); private set
    var voiceName by mutableStateOf(""); private set
    var speechRate by mutableStateOf(prefs.speechRate); private set

    // --- location state ---
    var fix by mutableStateOf<Fix?>(prefs.lastFix()); private set
    var gpsStatus by mutableStateOf("Waiting for location permission"); private set

    // --- signal and text-when-signal state ---
    var inService by mutableStateOf<Boolean?>(null); private set
    var queue by mutableStateOf(prefs.queue); private set
    var textToggle by mutableStateOf(prefs.textWhenSignal); private set
    var contactNumber by mutableStateOf(prefs.contactNumber); private set
    var contactName by mutableStateOf(prefs.contactName); private set
    var myName by mutableStateOf(prefs.myName); private set

    // --- metronome state ---
    var metronomeOn by mutableStateOf(false); private set

    /** Read by the permission checks so they recompose when a grant lands. */
    private var permTick by mutableIntStateOf(0)

    // ---- internals ----
    private var gps: GpsTracker? = null
    private val metronome = Metronome(viewModelScope)
    private var reminderJob: Job? = null
    private var missCount = 0
    private var telephonyCallback: TelephonyCallback? = null

    private val voice: OfflineVoice = OfflineVoice(
        ctx,
        { onHeard(it) },
        { interim -> heardLine = "Hearing: \"$interim\"" },
        { onMiss() },
        { voiceNotice = it },
        { listening = it },
        { speaking = it },
        { names, current ->
            voices = names
            // Restore the saved voice choice now that the engine knows its voices.
            val saved = prefs.voiceName
            // A saved voice is restored only if the engine still lists it; otherwise the engine's
            // current voice is shown.
            if (saved.isNotEmpty() && saved in names) useVoiceInternal(saved) else voiceName = current
            if (names.isEmpty()) {
                voiceNotice = "No offline English voice found. Install one in Settings > Text-to-speech."
            }
        },
    )

    /**
     * Re-reads the queue whenever the signal watcher writes to it, and says
     * so during a session when the text goes out.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key.startsWith("q_")) {
            val before = queue.status
            queue = prefs.queue
            // Announces only the change into SENT, so later writes to other `q_` keys don't repeat
            // it, and nothing is said outside a session.
            if (sessionActive && before != QueueStatus.SENT && queue.status == QueueStatus.SENT) {
                voice.speak("Your location text just went out.") { maybeListen() }
            }
        }
    }

    /** Emergency number for the network's country, or the SIM's when the network gives none. */
    val emergencyNumber: String

    /**
     * `emergencyNumber` has no initializer, so this block must assign it on every path.
     */
    init {
        voice.rate = prefs.speechRate

        val telephony = ctx.getSystemService(TelephonyManager::class.java)
        // A blank network country, as with no network, falls back to the SIM's country.
        emergencyNumber = EmergencyNumber.forCountry(
            telephony?.networkCountryIso?.ifBlank { null } ?: telephony?.simCountryIso
        )
        prefs.sp.registerOnSharedPreferenceChangeListener(prefListener)

        // Tick "time since" lines once a second.
        viewModelScope.launch {
            while (isActive) {
                now = System.currentTimeMillis()
                delay(1000)
            }
        }

        onPermissionsChanged()
    }

    var locked by mutableStateOf(false)

    /** Owns release checks, downloads, and installs for the update banner. */
    val updater = AppUpdater.get(
        ctx,
        UpdaterConfig(
            "M.A.R.C.H.",
            BuildConfig.UPDATE_CHECK_URL,
            "updates.example",
            "MARCH-Updater",
        ),
    )

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block must come
     * after `updater` is assigned; moved above it, `updater` would still be null here.
     */
    init {
        updater.setHold(updatesHeld)

        // Keep the updater's hold in step with the gate.
        viewModelScope.launch {
            // snapshotFlow re-reads `updatesHeld` whenever `sessionActive`, `showHandoff` or
            // `queue` changes, and emits only when the result differs, so the updater hears each
            // change of hold once.
            snapshotFlow { updatesHeld }.collect { held ->
                updater.setHold(held)
            }
        }
    }

    /** Whether update downloads wait; see [UpdateGate.hold]. */
    val updatesHeld: Boolean
        get() = UpdateGate.hold(sessionActive, showHandoff, queue.status)

    /** Whether the update card may show; see [UpdateGate.cardAllowed]. */
    val updateCardAllowed: Boolean
        get() = UpdateGate.cardAllowed(disclaimerAccepted, locked, tab, sessionActive, showHandoff, queue.status)

    /** Re-reads permissions and starts GPS the moment it becomes granted. */
    fun onPermissionsChanged() {
        permTick++
        if (hasLocation && gps == null) {
            val g = GpsTracker(
                ctx,
                { f -> fix = f; prefs.saveFix(f); gpsStatus = "GPS fix" },
                { s -> gpsStatus = s },
            )
            g.start()
            gps = g
        }
        registerSignal()
    }

    /**
     * Reading `permTick` inside `let` makes every permission getter depend on it, so bumping it in
     * onPermissionsChanged recomposes anything showing a permission even though the value itself
     * is ignored.
     */
    private fun has(p: String) = permTick.let { ContextCompat.checkSelfPermission(ctx, p) } == PackageManager.PERMISSION_GRANTED
    val hasMic get() = has(Manifest.permission.RECORD_AUDIO)
    val hasLocation get() = has(Manifest.permission.ACCESS_FINE_LOCATION)
    /** Needs both SEND_SMS and READ_PHONE_STATE. */
    val hasSms get() = has(Manifest.permission.SEND_SMS) && has(Manifest.permission.READ_PHONE_STATE)
    val hasNotifications get() = has(Manifest.permission.POST_NOTIFICATIONS)

    /** Computed live, so the Texting card repaints the moment a permission lands. */
    val textMode: TextMode get() = LocationText.decideMode(contactValid, has(Manifest.permission.SEND_SMS))

    /** Whether the tap-to-send button is offered right now. See [LocationText.offerTap]. */
    val offerTapSend: Boolean
        get() = textToggle && LocationText.offerTap(textMode, queue, inService)

    private fun registerSignal() {
        // Registration happens once. After a SecurityException `telephonyCallback` stays null, so
        // the next onPermissionsChanged tries again.
        if (telephonyCallback != null) return
        val tm = ctx.getSystemService(TelephonyManager::class.java) ?: return
        val cb = object : TelephonyCallback(), TelephonyCallback.ServiceStateListener {
            override fun onServiceStateChanged(serviceState: ServiceState) {
                val was = inService
                // This local `now` shadows the ticking `now` property; it is only the new
                // in-service flag.
                val now = serviceState.state == ServiceState.STATE_IN_SERVICE
                inService = now
                // Speaks only on a known no-signal to in-service change. Going from unknown (null)
                // to in-service says nothing, and so does staying in service.
                if (sessionActive && was == false && now) {
                    voice.speak(
                        "You have signal. Call $emergencyNumber now. Tap the call button." +
                            // With no means to send on its own, say where the button is.
                            if (textToggle && textMode == TextMode.TAP_TO_SEND &&
                                queue.status != QueueStatus.HANDED_OFF
                            ) " Then tap send location to text your contact." else ""
                    ) { maybeListen() }
                }
            }
        }
        try {
            tm.registerTelephonyCallback(ContextCompat.getMainExecutor(ctx), cb)
            telephonyCallback = cb
        } catch (se: SecurityException) {
            // No READ_PHONE_STATE. We never guess: stay with "unknown" instead of faking "in signal".
            inService = null
        }
    }

    // ---- disclaimer ----

    fun acceptDisclaimer() {
        prefs.disclaimerAccepted = Prefs.DISCLAIMER_VERSION
        disclaimerAccepted = true
    }

    // ---- session lifecycle ----

    /** "I just got bit. Walk me through it." */
    fun startSession(protocolId: String = "march") {
        // Nothing downloads or restarts for an update during a session.
        updater.setHold(true)
        voice.stopSpeaking()
        metronome.stop()
        metronomeOn = false
        // Replaces the previous incident. The first log() below writes it over the saved one.
        incident = Incident(System.currentTimeMillis(), emptyList())
        sceneChecked = false
        quiet = false
        missCount = 0
        heardLine = ""
        sessionActive = true
        tab = Tab.FIRST_AID

        val proto = book.protocol(protocolId)
        log(LogEntry.START, "Started: ${proto.title}")
        fix?.let { log(LogEntry.LOCATION, "Location ${Coords.signedPair(it.lat, it.lon)}") }
        // Reads the stored flag; changeTextToggle keeps it equal to `textToggle`.
        if (prefs.textWhenSignal) {
            // A leftover "Sent." from last time must not be read as this incident's text.
            if (queue.status in setOf(
                    QueueStatus.SENT,
                    QueueStatus.FAILED,
                    QueueStatus.HANDED_OFF,
                    QueueStatus.TAP_READY,
                )
            ) {
                // A QUEUED text is left alone, so a text still waiting for signal carries into
                // this session.
                SignalWatcherService.clearTapToSend(ctx)
                saveQueue(LocationText.reset())
            }
            armText()
        }

        val first = runner.start(protocolId)
        enter(first, prefix = "")

        // Cancels a reminder left from an earlier start so reminders never stack.
        reminderJob?.cancel()
        reminderJob = viewModelScope.launch {
            while (isActive) {
                // 5 × 60,000 ms = 300,000 ms, one check every five minutes while not quiet.
                delay(5 * 60_000L)
                if (sessionActive && !quiet) {
                    voice.speak("Quick safety check. Look around. Still safe? Say snake, storm, rocks or fire if anything changed.") { maybeListen() }
                }
            }
        }
    }

    fun endSession() {
        // Safe to call twice: a second call logs nothing and changes nothing.
        if (!sessionActive) return
        log(LogEntry.END, "Coaching ended")
        sessionActive = false
        reminderJob?.cancel()
        metronome.stop(); metronomeOn = false
        voice.stopSpeaking(); voice.stopListening()
        runner.stop()
        node = null
        tab = Tab.HOME
    }

    // ---- protocol navigation ----

    fun choose(choice: Choice) {
        val current = runner.current ?: return
        log(LogEntry.STEP, "${current.title}: ${choice.label}")
        when (choice.action) {
            "tq_on" -> if (incident?.tourniquetAt == null) log(LogEntry.TOURNIQUET, "Tourniquet ON at ${TimeFmt.clock(System.currentTimeMillis(), zone)}")
            "tq2_on" -> if (incident?.tourniquet2At == null) log(LogEntry.TOURNIQUET2, "Second tourniquet at ${TimeFmt.clock(System.currentTimeMillis(), zone)}")
            "epi_given" -> log(LogEntry.EPI, "Epinephrine auto-injector given")
            "epi2_given" -> log(LogEntry.EPI, "Second auto-injector given")
            "aed" -> log(LogEntry.AED, "AED prompt")
            "scene_checked" -> sceneChecked = true
            "queue_text" -> armText()
            // metronome actions are handled via the entered node's onEnter
        }
        // The step was logged above against the node the choice was made on, before the runner
        // moves on.
        val next = runner.choose(choice)
        enter(next, prefix = choice.ack)
    }

    fun back() {
        val prev = runner.back()
        if (prev != null) enter(prev, prefix = "Going back.")
    }

    fun repeat() { node?.let { speakThenListen(fill(it.speech)) } }

    /** Render a node: apply its entry actions, speak its line, then listen. */
    private fun enter(n: Node, prefix: String) {
        node = n
        // Resets misses and quiet before the entry actions run, so a node's "voice_quiet" wins.
        missCount = 0
        quiet = false
        for (a in n.onEnter) {
            when (a) {
                "metronome_on" -> { if (incident?.cprStartedAt == null) log(LogEntry.CPR, "CPR started"); metronome.start(); metronomeOn = true }
                "metronome_off" -> { metronome.stop(); metronomeOn = false }
                "voice_quiet" -> quiet = true
            }
        }
        // Blank parts are dropped, so an empty prefix with "Check breathing" speaks just "Check
        // breathing", with no leading space.
        val line = listOf(prefix, fill(n.speech)).filter { it.isNotBlank() }.joinToString(" ")
        speakThenListen(line)
    }

    /** Insert live values into scripted text ({tq_time}). */
    fun fill(s: String): String {
        val map = mutableMapOf<String, String>()
        incident?.tourniquetAt?.let { map["tq_time"] = TimeFmt.clock(it, zone) }
        return Placeholders.fill(s, map)
    }

    private fun speakThenListen(text: String) {
        voice.speak(text) { maybeListen() }
    }

    private fun maybeListen() {
        if (sessionActive && handsFree && !quiet && hasMic) voice.startListening()
    }

    fun micTap() {
        // Tapping the mic is the silent-spot escape: it should always do something.
        quiet = false
        missCount = 0
        voice.stopSpeaking()
        voiceNotice = ""
        if (hasMic) voice.startListening() else voiceNotice = "Allow the microphone for hands-free."
    }

    fun toggleHandsFree() {
        handsFree = !handsFree
        prefs.handsFree = handsFree
        if (!handsFree) voice.stopListening() else maybeListen()
    }

    private fun onHeard(text: String) {
        val n = node ?: return
        missCount = 0
        when (val r = router.route(text, n)) {
            is Heard.Pick -> {
                heardLine = "Heard \"$text\": ${r.choice.label}"
                choose(r.choice)
            }
            is Heard.Ambiguous -> {
                heardLine = "Heard \"$text\": not sure which"
                // Labels are cut at the first colon; candidates "Yes: bleeding", "No", "Unsure"
                // give "Did you mean Yes, No or Unsure?".
                val opts = r.candidates.map { it.label.substringBefore(':') }
                speakThenListen(
                    "I heard: $text. Did you mean ${opts.dropLast(1).joinToString(", ")}" +
                        " or ${opts.last()}? Say it again or tap the button."
                )
            }
            is Heard.Global -> when (r.command) {
                Command.REPEAT -> { heardLine = "Heard \"$text\": repeat"; repeat() }
                Command.BACK -> {
                    heardLine = "Heard \"$text\": back"
                    // At the first step, "back" repeats the current line instead of doing nothing.
                    if (runner.canGoBack) back() else speakThenListen("This is the first step. ${fill(n.speech)}")
                }
                Command.HELP -> { heardLine = "Heard \"$text\": options"; speakThenListen(IntentMatcher.optionsPrompt(n)) }
                Command.QUIET -> {
                    heardLine = "Voice paused. Tap the mic to talk."
                    // With `quiet` set, maybeListen and onMiss do nothing until micTap or a new
                    // node clears it.
                    quiet = true; voice.stopSpeaking()
                }
            }
            is Heard.Unknown -> {
                heardLine = "Heard \"$text\": no match"
                // Say what it heard, then the choices.
                speakThenListen("I heard: $text. ${IntentMatcher.optionsPrompt(n)}")
            }
            is Heard.Hazard -> {
                // Re-assess safety without forgetting anything already logged.
                heardLine = "Heard \"$text\": hazard check"
                val re = runner.jump(r.nodeId)
                enter(re, prefix = "Hazard. Check your safety first.")
            }
        }
    }

    private fun onMiss() {
        val n = node ?: return
        if (!sessionActive || !handsFree || quiet) return
        // Miss 1 listens again, miss 2 reads the options, misses 3 to 5 listen again, and from
        // miss 6 listening stops until a tap or a heard answer resets the count.
        missCount++
        when {
            // After two misses, read the options out.
            missCount == 2 -> speakThenListen(IntentMatcher.optionsPrompt(n))
            missCount < 6 -> maybeListen()
            else -> heardLine = "Listening paused. Tap the mic or a button."
        }
    }

    // ---- voice / location prefs ----

    fun setRate(r: Float) { speechRate = r; prefs.speechRate = r; voice.rate = r }

    /** One source of truth for applying a voice choice (used by cycling and by restore). */
    private fun useVoiceInternal(name: String) {
        voice.useVoice(name)
        voiceName = name
    }

    /** Step to the next offline English voice and use it. */
    fun nextVoice() {
        if (voices.isEmpty()) return
        // An unknown current voice starts at index 0; otherwise it wraps, so with three voices the
        // one after index 2 is index 0.
        val i = voices.indexOf(voiceName).let { if (it < 0) 0 else (it + 1) % voices.size }
        val name = voices[i]
        prefs.voiceName = name
        useVoiceInternal(name)
        testVoice()
    }

    fun testVoice() {
        voice.speak("I'm here. Help is coming. First, look around. Are you safe?")
    }

    /** Have MARCH read the location aloud (hands-free callout). */
    fun readLocation() {
        val f = fix
        if (f == null) { voice.speak("No GPS fix yet. Go where you can see open sky and hold the phone still."); return }
        // USNG may be null, and then the spoken line leaves it out.
        val usng = Coords.usng(f.lat, f.lon)
        val age = TimeFmt.spokenDuration(f.atMillis, System.currentTimeMillis())
        val feet = Coords.metersToFeet(f.accuracyM)
        val text = Coords.spokenLatLon(f.lat, f.lon, feet) +
            (usng?.let { " ${Coords.spokenUsng(it)}" } ?: "") + " This fix is $age old."
        voice.speak(text) { maybeListen() }
        log(LogEntry.NOTE, "Location read aloud ${Coords.signedPair(f.lat, f.lon)}")
    }

    fun onDialerOpened() { log(LogEntry.NOTE, "Opened dialer for $emergencyNumber") }

    // ---- text it when I have signal ----

    private fun saveQueue(q: QueueState) {
        prefs.queue = q
        queue = q
    }

    val contactValid: Boolean get() = LocationText.normalizeNumber(contactNumber) != null

    fun changeTextToggle(on: Boolean) {
        textToggle = on
        prefs.textWhenSignal = on
        if (on) {
            // A fresh arm starts a fresh attempt: clear a stale "sent" or "handed off".
            if ((queue.status == QueueStatus.SENT ||
                    queue.status == QueueStatus.HANDED_OFF) && !sessionActive
            ) saveQueue(LocationText.reset())
            armText()
        } else {
            saveQueue(LocationText.cancel(queue))
            SignalWatcherService.stop(ctx)
            SignalWatcherService.clearTapToSend(ctx)
        }
    }

    private fun armText() {
        if (!prefs.textWhenSignal) return
        // No contact, nothing to send to.
        if (textMode == TextMode.NO_CONTACT) return
        // Unknown signal (null) is passed as no signal.
        val q = LocationText.arm(queue, System.currentTimeMillis(), inService == true)
        saveQueue(q)
        // Only a queued text needs the signal watcher.
        if (q.status == QueueStatus.QUEUED) {
            SignalWatcherService.start(ctx)
        }
    }

    /** Send the text right now, while this phone still has signal. Only on the AUTO path. */
    fun sendTextNow() {
        if (textMode != TextMode.AUTO) return
        saveQueue(LocationText.queueNow(queue, System.currentTimeMillis()))
        SignalWatcherService.start(ctx)
    }

    /**
     * Builds the location text for the messaging app to open. Returns null
     * only when there is no contact, which the UI must treat as "not
     * offered" rather than as something to work around.
     */
    fun tapSendPayload(): Pair<String, String>? {
        val num = LocationText.normalizeNumber(contactNumber) ?: return null
        // Falls back to the last saved fix when no live fix has come in yet.
        return LocationText.smsToUri(num) to
            LocationText.message(myName, fix ?: prefs.lastFix(), zone)
    }

    /**
     * The messaging app was opened with the text filled in. The `sms:`
     * intent has no result, so the queue is marked handed off, not sent.
     */
    fun onTapSendOpened() {
        // The watcher is stopped before the status changes, so it can't send the same text after
        // it was handed to the messaging app.
        SignalWatcherService.stop(ctx)
        SignalWatcherService.clearTapToSend(ctx)
        saveQueue(LocationText.onHandedOff(queue, System.currentTimeMillis()))
        log(LogEntry.NOTE, "Location text opened in messaging app for ${contactName.ifBlank { "contact" }}")
    }

    /** Clear the queue so the button can be offered again, re-arming if the toggle is on. */
    fun resetText() {
        SignalWatcherService.stop(ctx)
        SignalWatcherService.clearTapToSend(ctx)
        saveQueue(LocationText.reset())
        // A toggle that is on should stay armed, or resetting quietly breaks it.
        if (textToggle) armText()
    }

    fun previewText(): String = LocationText.message(myName, fix, zone)

    fun saveContact(name: String, number: String, me: String) {
        contactName = name.trim(); prefs.contactName = contactName
        contactNumber = number.trim(); prefs.contactNumber = contactNumber
        myName = me.trim(); prefs.myName = myName
    }

    // ---- incident log / handoff ----

    private fun log(kind: String, text: String) {
        // Any log line creates an incident if there is none, and every entry is saved at once, so
        // the log survives the process being killed.
        val inc = incident ?: Incident(System.currentTimeMillis(), emptyList())
        val updated = inc.copy(entries = inc.entries + LogEntry(System.currentTimeMillis(), kind, text))
        incident = updated
        prefs.incidentJson = updated.toJson()
    }

    fun handoff(): HandoffReport.Report? {
        val inc = incident ?: return null
        val coords = fix?.let { f ->
            val usng = Coords.usng(f.lat, f.lon)?.let { " | USNG $it" } ?: ""
            "${Coords.latDD(f.lat)} ${Coords.lonDD(f.lon)}$usng"
        }
        // Uses the ticking `now`, so "time since" lines in the report match the on-screen clock.
        return HandoffReport.build(inc, now, zone, coords)
    }

    fun readHandoff() { handoff()?.let { voice.speak(it.spoken) } }
    fun stopVoice() { voice.stopSpeaking() }

    override fun onCleared() {
        prefs.sp.unregisterOnSharedPreferenceChangeListener(prefListener)
        telephonyCallback?.let {
            // A failed unregister is ignored so the rest of the cleanup still runs.
            runCatching { ctx.getSystemService(TelephonyManager::class.java)?.unregisterTelephonyCallback(it) }
        }
        gps?.stop()
        metronome.stop()
        voice.destroy()
        super.onCleared()
    }

}
