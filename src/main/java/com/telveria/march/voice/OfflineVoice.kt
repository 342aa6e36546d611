package com.telveria.march.voice

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import java.util.UUID

/**
 * Fully on-device voice pipeline: offline speech recognition plus text-to-speech.
 *
 *  - TTS uses USAGE_ASSISTANCE_ACCESSIBILITY audio attributes.
 *  - speak() cancels any listen in progress, and startListening is a no-op
 *    while speaking.
 *  - A speech timeout or no-match is reported as a miss.
 */
class OfflineVoice(
    context: Context,
    private val onFinal: (String) -> Unit,
    private val onPartial: (String) -> Unit,
    private val onMiss: () -> Unit,
    private val onError: (String) -> Unit,
    private val onListening: (Boolean) -> Unit,
    private val onSpeaking: (Boolean) -> Unit,
    private val onReady: (voices: List<String>, chosen: String) -> Unit
) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    @Volatile private var speaking = false
    @Volatile private var listening = false

    var rate: Float = 0.9f
        set(v) { field = v; tts?.setSpeechRate(v) }
    var offlineVoices: List<Voice> = emptyList()
        private set
    var currentVoiceName: String = ""
        private set

    // Done-callbacks keyed by utterance id, plus the id of the utterance whose
    // end governs the speaking state, so a stale finished() from a superseded
    // utterance leaves that state alone.
    private val doneCallbacks = HashMap<String, () -> Unit>()
    @Volatile private var currentUtterance: String? = null

    // speak() requests issued before the TTS engine finished init are queued
    // here; onInit replays only the latest.
    private var pendingSpeech: Pair<String, (() -> Unit)?>? = null

    init {
        // SpeechRecognizer must be created on the main thread, so setup is
        // posted to the main looper.
        main.post {
            if (SpeechRecognizer.isRecognitionAvailable(appContext)) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(appContext).apply {
                    setRecognitionListener(rl)
                }
            }
            tts = TextToSpeech(appContext) { status ->
                ttsReady = status == TextToSpeech.SUCCESS
                if (ttsReady) {
                    // Does nothing if tts was never assigned or has already been cleared by destroy().
                    val engine = tts ?: return@TextToSpeech
                    engine.setLanguage(Locale.US)
                    // Applies a rate that was set before the engine was ready.
                    engine.setSpeechRate(rate)
                    engine.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    val all = engine.voices?.toList().orEmpty()
                    offlineVoices = VoicePicker.offlineUsVoices(all)
                    // With no matching voice, the engine default stays and currentVoiceName is not
                    // updated.
                    VoicePicker.best(offlineVoices)?.let { v ->
                        engine.setVoice(v)
                        currentVoiceName = v.name
                    }
                    onReady(offlineVoices.map { it.name }, currentVoiceName)
                    // Replay only the latest request queued while the engine
                    // initialized; earlier ones were superseded.
                    pendingSpeech?.let { (t, c) ->
                        pendingSpeech = null
                        // speak() posts again. By then ttsReady is true, so the request is spoken
                        // rather than queued a second time.
                        speak(t, c)
                    }
                }
            }
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    // Only the current utterance's start counts; one stopped or superseded meanwhile
                    // leaves speaking alone.
                    main.post { if (utteranceId == currentUtterance) { speaking = true; onSpeaking(true) } }
                }
                override fun onDone(utteranceId: String?) = finished(utteranceId, true)
                @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) = finished(utteranceId, false)
                override fun onStop(utteranceId: String?, interrupted: Boolean) = finished(utteranceId, false)
            })
        }
    }

    /**
     * Progress-listener callbacks are handled on main, where doneCallbacks and currentUtterance
     * are otherwise read and written.
     */
    private fun finished(id: String?, runCallback: Boolean) {
        main.post {
            // Always retire this id's callback.
            val cb = id?.let { doneCallbacks.remove(it) }
            // Only the current utterance updates state and runs its callback;
            // a superseded utterance's end leaves state untouched.
            if (id != currentUtterance) return@post
            currentUtterance = null
            speaking = false
            onSpeaking(false)
            // The callback runs after speaking is cleared, so it can call startListening() or
            // speak() without being refused or superseded.
            if (runCallback && cb != null) cb()
        }
    }

    fun useVoice(name: String) {
        main.post {
            // An unknown name is ignored and the current voice is kept.
            val v = offlineVoices.firstOrNull { it.name == name } ?: return@post
            tts?.setVoice(v)
            currentVoiceName = v.name
        }
    }

    /**
     * Speak a line, cancelling any listen in progress first. [then] fires when
     * the line finishes; for an empty line it fires right away.
     */
    fun speak(text: String, then: (() -> Unit)? = null) {
        val clean = text.trim()
        // Blank text leaves any listen running and does not change the speaking state.
        if (clean.isEmpty()) { then?.let { t -> main.post { t() } }; return }
        // Dispatch onto main so TTS is still initialized by the time it's called
        // (speak() may legitimately be called before the init callback fires).
        main.post {
            stopListeningLocked()
            val t = tts
            if (!ttsReady || t == null) {
                // Queue (don't stack), so a later speak overrides an earlier one.
                pendingSpeech = clean to then
                return@post
            }
            // A newer utterance supersedes anything still waiting on an older
            // one: drop its stale callbacks, then run only the incoming
            // utterance's own callback.
            doneCallbacks.clear()
            val id = UUID.randomUUID().toString()
            if (then != null) doneCallbacks[id] = then
            currentUtterance = id
            // Set before the engine's onStart, so a startListening() posted in between is refused.
            speaking = true
            onSpeaking(true)
            val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f) }
            t.speak(clean, TextToSpeech.QUEUE_FLUSH, params, id)
        }
    }

    /** Stops speech and clears every in-flight voice callback and queued
     *  request; nothing may fire afterwards. */
    fun stopSpeaking() {
        main.post {
            doneCallbacks.clear()
            // Dropping the queued request here means onInit has nothing to replay.
            pendingSpeech = null
            currentUtterance = null
            tts?.stop()
            speaking = false
            onSpeaking(false)
        }
    }

    /** Listen once for one utterance. */
    fun startListening() {
        main.post {
            // A listen request while speaking is dropped without reporting an error.
            if (speaking) return@post
            val rec = recognizer
            // recognizer stays null when the device reports no recognition service. Speech output
            // still works.
            if (rec == null) { onError("On-device speech recognition is not available. Use the buttons."); return@post }
            stopListeningLocked()
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                // Only the first result is ever read.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toLanguageTag())
            }
            // Set before starting, so an error the recognizer reports during startListening()
            // passes the listening check in onError.
            listening = true
            onListening(true)
            try { rec.startListening(intent) } catch (e: Exception) {
                listening = false; onListening(false); onError("Mic error: ${e.message}")
            }
        }
    }

    /** Cancels any listen in progress on the main thread; returns whether the
     *  request was posted. */
    fun stopListening(): Boolean = main.post { stopListeningLocked() }

    fun destroy() {
        main.post {
            stopListeningLocked()
            // Speech is stopped before shutdown, and tts is cleared so later calls become no-ops.
            tts?.stop(); tts?.shutdown(); tts = null
            recognizer?.destroy(); recognizer = null
        }
    }

    private fun stopListeningLocked() {
        if (listening) {
            // runCatching ensures a failing cancel still resets listening and notifies the UI.
            runCatching { recognizer?.cancel() }
            listening = false
            onListening(false)
        }
    }

    private val rl = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            val p = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            // Blank partial results are not forwarded.
            if (p.isNotEmpty()) onPartial(p)
        }

        override fun onResults(results: Bundle?) {
            listening = false
            onListening(false)
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            // An empty final result counts as a miss, the same as no match.
            if (text.isNotEmpty()) onFinal(text) else onMiss()
        }

        override fun onError(error: Int) {
            // Only touch state/UI when a listen is actually in flight.
            if (!listening) return
            listening = false
            onListening(false)
            when (error) {
                // A client-side error is ignored.
                SpeechRecognizer.ERROR_CLIENT -> {}
                // Network or server errors and a missing language mean no offline pack is there.
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_SERVER,
                SpeechRecognizer.ERROR_SERVER_DISCONNECTED, SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                    onError("Offline speech is not installed. Settings > General management > Keyboard/Voice: download the English offline pack. Buttons always work.")
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> onMiss()
                // A busy recognizer is treated as a miss rather than an error.
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> onMiss()
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> onError("Microphone permission is needed for hands-free.")
                else -> onError("Voice error ($error). Buttons always work.")
            }
        }
    }
}
