/*
 * Runs a spoken conversation, either through a GeminiLive streaming session or through a classic
 * loop where DevListener turns speech into text, DevCore produces a turn, and its TTS speaks the
 * reply before listening starts again. Both paths write the same Compose-observable fields (state,
 * partial, level, muted, active, error, standby, liveActive), which a UI can read. start opens a
 * session and end tears down whichever path is running and resets those fields. Recognizer errors
 * are retried after short delays, and a Live session that never connects falls back to the classic
 * loop.
 */
package com.taltenia.dev.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.taltenia.dev.DevCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Voice session engine.
 *  • Live mode ON + Gemini key → Gemini Live (real-time).
 *  • Otherwise → classic loop: mic → STT → core turn → TTS → repeat. */
class VoiceSession(private val app: Context, private val core: DevCore) : DevListener.Callback {

    var state by mutableStateOf(VState.Idle); private set
    var partial by mutableStateOf("");         private set
    var level by mutableStateOf(0f);           private set
    var muted by mutableStateOf(false);        private set
    var active by mutableStateOf(false);       private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Dispatchers.Main runs
     * the delayed relistens and turn coroutines on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val listener = DevListener(app, this)
    private var job: Job? = null
    private var live: GeminiLive? = null
    var standby by mutableStateOf(false); private set   // wake word ka intezaar
    var liveActive by mutableStateOf(false); private set // Gemini live (real-time) chal raha hai?
    @Volatile var userPaused = false                    // user ne manually band kiya
    /**
     * Counts consecutive generic recognizer errors. A final result or startClassic resets it to 0,
     * and the fourth error in a row ends the session.
     */
    private var failures = 0
    private var sttFallback = false   // language error (12/13) pe "auto" STT par fallback

    private val hasMic get() =
        ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** Standby = always-on + gate on + wake word + App visible nahi. */
    private val wantStandby get() =
        core.store.alwaysOn.value && core.store.lockGate.value
            && core.store.wakePhrase.value.isNotBlank() && !core.appVisible

    /** Standby sync karo; forceOn me app visibility check nahi hota. */
    fun updateStandby(forceOn: Boolean = false) {
        // forceOn skips the appVisible check, so standby can be turned on while the app is in the
        // foreground.
        val want = if (forceOn)
            core.store.alwaysOn.value && core.store.lockGate.value && core.store.wakePhrase.value.isNotBlank()
        else wantStandby
        // Standby is only ever true while a session is active.
        standby = want && active
        live?.wakePhrase = core.store.wakeEffective()
        live?.standby = standby
    }

    fun stopByUser() {
        userPaused = true
        end()
    }

    fun start() {
        // This is cleared before the active check, so calling start on a running session still
        // clears a manual pause.
        userPaused = false
        if (active) return
        if (!hasMic) { error = "Microphone permission chahiye"; return }
        if (core.store.liveMode.value && core.store.geminiKey.value.isNotBlank()) {
            error = null; active = true; muted = false; partial = ""
            liveActive = true; state = VState.Thinking
            live = GeminiLive(app, core, liveCb).apply {
                wakePhrase = core.store.wakeEffective()
                standby = wantStandby
            }
            // Mirrors whatever standby value the Live instance actually holds.
            standby = live!!.standby
            live!!.start()
        } else startClassic()
    }

    private fun startClassic() {
        if (active) return
        if (!hasMic) { error = "Microphone permission chahiye"; return }
        if (!SpeechRecognizer.isRecognitionAvailable(app)) {
            error = "Is phone me speech recognition (Google) available nahi hai"; return
        }
        error = null; active = true; muted = false; failures = 0
        sttFallback = false
        listen()
    }

    fun end() {
        standby = false
        live?.stop(); live = null; liveActive = false
        active = false; job?.cancel(); listener.stop(); core.tts.stop()
        state = VState.Idle; partial = ""; level = 0f
    }

    private val liveCb = object : GeminiLive.Callback {
        // Once end has run, Live state reports are ignored so that Idle is not overwritten.
        override fun onState(s: VState) { if (active) state = s }
        override fun onLevel(l: Float) { level = l }
        override fun onPartial(t: String) { partial = t }
        override fun onError(msg: String, connected: Boolean) {
            val l = live
            live = null; liveActive = false
            l?.stop()
            // A failure before connecting means Live never worked, so the session switches to the
            // classic loop instead of showing an error.
            if (!connected) {
                // Connect hi nahi hua → classic STT→Gemini→TTS par fallback.
                core.chat.add("system", "⚠️ Live mode chala nahi ($msg). Normal voice mode use ho raha hai.")
                // active must be false here, because startClassic returns early when a session
                // looks active.
                active = false; state = VState.Idle
                startClassic()
            } else {
                error = msg
                end()
            }
        }

        override fun onLeaveApp() {
            // Always-on band ho to app chhodte hi session khatam
            if (!core.store.alwaysOn.value) end()
        }

        override fun onWake() {
            standby = false
        }
    }

    fun toggleMute() {
        muted = !muted
        val l = live
        if (l != null) {
            l.setMuted(muted)
            if (muted) level = 0f
            return
        }
        // With no Live session, muting stops only an ongoing recognition, and unmuting restarts
        // listening only from Idle.
        if (muted) {
            if (state == VState.Listening) { listener.stop(); state = VState.Idle; partial = ""; level = 0f }
        } else if (active && state == VState.Idle) {
            listen()
        }
    }

    private fun listen() {
        // Muted, the session rests in Idle, from which unmuting listens again.
        if (!active || muted) { if (active) state = VState.Idle; return }
        state = VState.Listening; partial = ""
        // STT fallback on ho to "auto" engine, warna locale tag
        listener.start(if (sttFallback) "auto" else core.sttTag())
    }

    override fun onPartial(text: String) { partial = text }
    override fun onLevel(l: Float) { level = l }
    override fun onFinal(text: String) {
        failures = 0; level = 0f; handle(text)
    }

    override fun onFail(code: Int) {
        // Errors that arrive after end or while muted are dropped, so they neither retry nor count
        // as failures.
        if (!active || muted) return
        level = 0f
        when (code) {
            // No-match and timeout errors are normal silences, so they retry without counting
            // toward failures. The Listening check drops the retry if mute or end happened during
            // the delay.
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> scope.launch {
                delay(300)  // turant relisten
                if (active && state == VState.Listening) listen()
            }
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                error = "Microphone permission chahiye"
                end()
            }
            // Language not supported/unavailable (12/13) → "auto" engine try karo
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
                // Stays on for the rest of the session, and only startClassic resets it.
                sttFallback = true
                scope.launch {
                    delay(300)
                    if (active && state == VState.Listening) listen()
                }
            }
            else -> {
                // Errors 1 to 3 each retry after 700 ms, and error 4 sets the message and ends the
                // session.
                failures++
                if (failures > 3) {
                    error = "Mic / speech service chal nahi rahi (error $code). " +
                        "Internet aur Google speech service check karo."
                    end()
                } else scope.launch {
                    delay(700)
                    if (active && state == VState.Listening) listen()
                }
            }
        }
    }

    private fun handle(raw: String) {
        var text = raw.trim()
        if (text.isEmpty()) { listen(); return }

        // In standby, every utterance except the wake phrase is discarded and listening resumes.
        if (standby) {
            if (WakeWord.matches(text, core.store.wakeEffective())) {
                standby = false
                state = VState.Speaking
                core.tts.speak("Ji, boliye", done = { if (active) listen() })
            } else listen()
            return
        }

        // The command is whatever follows the first case-insensitive occurrence of the wake
        // phrase. For example, with wake "hey dev", "ok Hey Dev open notes" becomes "open notes".
        // Speech without the phrase is ignored, and the phrase alone becomes "Hello".
        if (core.store.wakeRequired.value) {
            val w = core.store.wakeEffective().trim()
            if (w.isNotEmpty()) {
                val i = text.indexOf(w, ignoreCase = true)
                if (i < 0) { listen(); return }
                text = text.substring(i + w.length).trim()
                if (text.isEmpty()) text = "Hello"
            }
        }

        state = VState.Thinking; partial = text
        // A new utterance cancels any unfinished turn, so only one reply is produced.
        job?.cancel()
        job = scope.launch {
            val turn = core.turn(text, voiceMode = true)
            // If the session ended while the turn was running, the reply is not spoken.
            if (!active) return@launch
            partial = ""; state = VState.Speaking
            // After speaking, a turn marked leavesApp ends the session, and any other turn goes
            // back to listening.
            core.tts.speak(turn.spoken, done = {
                if (active) { if (turn.leavesApp) end() else listen() }
            })
        }
    }
}
