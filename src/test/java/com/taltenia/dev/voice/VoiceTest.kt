/*
 * Exercises the app's voice features through its screens, with Robolectric shadows acting as the
 * microphone, speech recogniser, audio track and media player. micSpeaks feeds AudioRecord a tone
 * followed by silence. Voice synthesises a syllabic, harmonic voice at a chosen pitch. recogniser
 * registers a recognition service, and hear pushes a recognised phrase into the newest
 * SpeechRecognizer. The tests cover the orb's live session and its controls, and the recogniser
 * loop with mute and Always-On standby and wake phrase. They also cover the voice preview and
 * voice-over, compared byte for byte with gemini.renderAll, and enrolling the owner's voice for
 * the voice lock. Microphone permission is granted before each test, and the audio source is
 * cleared after each one.
 */
package com.taltenia.dev.voice

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.taltenia.dev.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import kotlin.math.PI
import kotlin.math.sin

/** The voice jobs of the app driven through its real screens, with Robolectric's audio shadows as the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class VoiceTest {
    /**
     * Shared by the permission setup, recogniser registration, screen-off broadcast and the file
     * checks.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun mic() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Clearing the source after each test stops a later test's AudioRecord reading audio set up by
     * an earlier one.
     */
    @After fun off() { ShadowAudioRecord.clearSource() }

    /** Taps the unlabeled orb on Home: the clickable just before its caption. */
    private fun tapOrb(ui: Ui) {
        // Collects every Compose root (ViewRootForTest) under the decor view, descending through
        // ViewGroups.
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        val all = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { all.add(n); n.children.forEach(::walk) }
        roots(ui.activity.window.decorView).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        // The caption is found by its text prefix; if none matches, cap is -1 and subList throws.
        val cap = all.indexOfFirst { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Orb dabao") || it.text.startsWith("Sun raha") }
        }
        // Nodes are in depth-first order, so the last clickable before the caption is taken as the
        // orb; last() throws if none exists.
        val orb = all.subList(0, cap).last { it.config.getOrNull(SemanticsActions.OnClick) != null }
        orb.config[SemanticsActions.OnClick].action!!.invoke()
        ui.settle()
    }

    /** A mic that hears [speechMs] of a loud tone, then silence, a 100 ms chunk per 20 ms of real time. */
    private fun micSpeaks(speechMs: Int) {
        // Counts samples already produced across reads, so the tone stops at the same moment
        // whatever size each read asks for.
        var sent = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until n / 2) {
                    val t = sent + i
                    // At 16 kHz, speechMs * 16 samples last speechMs ms; micSpeaks(1200) gives
                    // 19200 samples of a 180 Hz sine at amplitude 6000, then zeros.
                    val v = if (t < speechMs * 16L) (6000 * sin(2 * PI * 180 * t / 16000)).toInt() else 0
                    // Each sample is written as 16-bit little-endian, low byte first, so n bytes
                    // hold n / 2 samples.
                    b[off + 2 * i] = v.toByte(); b[off + 2 * i + 1] = (v shr 8).toByte()
                }
                sent += n / 2
                return n
            }
        })
    }

    @Test
    fun orbStartsLiveSessionAndItsControlsWork() {
        micSpeaks(1200)
        val ui = Ui()
        val v = ui.core.voice
        tapOrb(ui)
        ui.waitFor("Live session listening") { v.liveActive && v.state == VState.Listening }
        val states = mutableListOf<VState>()
        ui.waitFor("the stand-in's answer in the chat", 30_000) {
            // Records each change of state seen between polls; a state that lasts less than one
            // poll can be missed.
            if (states.lastOrNull() != v.state) states.add(v.state)
            ui.core.chat.current.any { it.role == "assistant" && it.text.contains("stand-in ka jawab") } &&
                v.state == VState.Listening
        }
        // The recorded states are printed as the failure message.
        assertTrue("$states", states.contains(VState.Speaking))
        assertTrue(ui.core.chat.current.any { it.role == "user" && it.text.contains("awaaz") })
        // The Live screen: mute, minimize (session keeps running), stop.
        ui.click("⚡", exact = true)
        ui.click("🎙️", exact = true)
        assertTrue(v.muted && ui.shows("Muted"))
        ui.click("⌄", exact = true)
        // Minimising leaves the session active and shows a tap-to-stop notice instead of ending
        // it.
        assertTrue(v.active && ui.shows("tap karke roko"))
        ui.click("⚡", exact = true)
        ui.click("Tap to stop")
        assertFalse(v.active)
        assertEquals(VState.Idle, v.state)
    }

    /** A recogniser service, so SpeechRecognizer counts as available. */
    private fun recogniser() {
        // The component name is arbitrary; the intent filter for
        // RecognitionService.SERVICE_INTERFACE is what lets the package manager find a recogniser.
        val cn = android.content.ComponentName(app, "com.google.Recogniser")
        shadowOf(app.packageManager).addServiceIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForService(cn, android.content.IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * The result goes to the most recently created recogniser, so hear works only after the app
     * has made one.
     */
    private fun hear(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })

    @Test
    fun classicLoopTurnThenWakePhraseInStandby() {
        recogniser()
        // Written before the screens are built, so the orb starts the recogniser loop instead of
        // the live session seen in the first test.
        com.taltenia.dev.data.DevStore(app).liveMode.update(false)
        val ui = Ui()
        val v = ui.core.voice
        tapOrb(ui)
        ui.waitFor("listening") { v.active && v.state == VState.Listening }
        hear("Aaj ka din kaisa hai")
        // The state is checked at once, so a heard phrase must switch to Thinking synchronously.
        assertEquals(VState.Thinking, v.state)
        val states = mutableListOf<VState>()
        ui.waitFor("the answer spoken, then listening again", 30_000) {
            if (states.lastOrNull() != v.state) states.add(v.state)
            v.state == VState.Listening
        }
        assertTrue("$states", states.contains(VState.Speaking))
        assertTrue(ui.core.chat.current.last().text.contains("ne baat suna: \"Aaj ka din kaisa hai\""))
        // Muted while the reply is on its way, it rests and listens again once unmuted.
        hear("Ek aur baat")
        // Muting before the reply arrives makes the session end at Idle; unmuting returns it
        // straight to Listening.
        v.toggleMute()
        ui.waitFor("the reply spoken while muted", 30_000) { v.state == VState.Idle }
        v.toggleMute()
        assertEquals(VState.Listening, v.state)
        // Always-On: the service puts the running session in standby when the screen goes off.
        ui.core.store.alwaysOn.update(true)
        ui.core.store.wakePhrase.update("hello jiya")
        // Starting AssistantService lets it receive the screen-off broadcast that follows.
        org.robolectric.Robolectric.buildService(com.taltenia.dev.service.AssistantService::class.java).create().startCommand(0, 1)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ui.settle()
        assertTrue(v.standby)
        val said = ui.core.chat.current.size
        // A phrase that is not the wake phrase leaves the session in standby and still listening.
        hear("kuch aur baat")
        ui.settle()
        assertTrue(v.standby && v.state == VState.Listening)
        // This differs from the stored "hello jiya" in case, punctuation and spelling, yet wakes
        // the session, so matching is not exact string equality.
        hear("Hello, Jia!")
        assertFalse(v.standby)
        assertEquals(VState.Speaking, v.state)
        ui.waitFor("listening after the wake reply", 30_000) { v.state == VState.Listening }
        // The chat size is unchanged, so neither the standby phrase nor the wake reply adds
        // messages.
        assertEquals(said, ui.core.chat.current.size)
    }

    @Test
    fun voicePreviewSpeaksTheChosenVoice() {
        val heard = java.io.ByteArrayOutputStream()
        // Collects every byte written to any AudioTrack; the lock is needed because playback
        // writes while the waitFor check reads.
        val l = org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener { _, b, _ -> synchronized(heard) { heard.write(b) } }
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(l)
        try {
            val ui = Ui()
            ui.settings()
            ui.click("Voice & language"); ui.click("Voice studio")
            ui.click("Ananya")
            // Choosing Ananya stores the Gemini voice name "Aoede".
            assertEquals("Aoede", ui.core.store.geminiVoice.value)
            val line = "Namaste, main ${ui.core.store.assistantName.value} hu. Bataiye, main aapki kya madad karu?"
            val want = kotlinx.coroutines.runBlocking { ui.core.gemini.renderAll(line, "Aoede") { _, _ -> } }
            // After waiting for at least want.size bytes, exact equality also rules out any extra
            // bytes being played.
            ui.waitFor("the preview played") { synchronized(heard) { heard.size() } >= want.size }
            assertTrue(synchronized(heard) { heard.toByteArray() }.contentEquals(want))
            // A different voice must render different bytes, so the match above is not trivially
            // true.
            assertFalse(want.contentEquals(kotlinx.coroutines.runBlocking { ui.core.gemini.renderAll(line, "Sulafat") { _, _ -> } }))
        } finally { org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(l) }
    }

    @Test
    fun voiceOverIsRenderedToAWavFile() {
        // Every media source reports a 1000 ms duration with no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0) }
        val ui = Ui()
        ui.click("✨", exact = true)
        ui.click("🎙️ Voice-over", exact = true)
        ui.click("Voice-over banao")
        assertTrue(ui.shows("Pehle script likho"))
        val script = "Pehla vaakya yahan hai. Doosra vaakya thoda lamba hai aur usme kai shabd hain!"
        ui.type("Yahan script likho", script)
        ui.click("Voice-over banao")
        ui.waitFor("the voice-over") { ui.shows("Voice-over taiyar") }
        val f = java.io.File(app.cacheDir, "studio").listFiles()!!.single { it.name.endsWith(".wav") }
        val wav = f.readBytes()
        val pcm = kotlinx.coroutines.runBlocking { ui.core.gemini.renderAll(script, ui.core.store.geminiVoice.value) { _, _ -> } }
        assertEquals("RIFF", String(wav, 0, 4)); assertEquals("WAVE", String(wav, 8, 4))
        val le = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // In the 44-byte header, offset 24 holds the sample rate (24000) and offset 40 the data
        // size, which must equal the rendered PCM length.
        assertEquals(24000, le.getInt(24)); assertEquals(pcm.size, le.getInt(40))
        assertTrue(wav.copyOfRange(44, wav.size).contentEquals(pcm))
        assertTrue(ui.shows(f.name))
    }

    /**
     * A voiced sound at pitch [f0] whose harmonics fall off by [tilt]: 200 ms syllables with 50 ms
     * gaps and a slow vibrato, as 16 kHz PCM.
     */
    private class Voice(val f0: Double, val tilt: Double) {
        /**
         * t is the sample index; phase accumulates so the wave stays continuous while vibrato
         * changes the frequency.
         */
        private var t = 0L; private var phase = 0.0
        fun next(): Short {
            // A 3 Hz vibrato moves the pitch by up to 4%; at f0 = 120 the pitch stays between
            // 115.2 and 124.8 Hz.
            val f = f0 * (1 + 0.04 * sin(2 * PI * 3 * t / 16000.0))
            phase += 2 * PI * f / 16000
            // A 4000-sample cycle is 250 ms at 16 kHz; the first 3200 samples (200 ms) are voiced
            // and the rest silent.
            val on = t++ % 4000 < 3200
            var v = 0.0
            // Twelve harmonics with amplitude 1/h^tilt; tilt 1.0 falls off faster than 0.5, for
            // example the third harmonic is 0.33 against 0.58.
            for (h in 1..12) v += sin(h * phase) / Math.pow(h.toDouble(), tilt)
            return if (on) (3000 * v).toInt().toShort() else 0
        }
        /**
         * The default 1600 samples are 100 ms at 16 kHz, giving 3200 bytes in little-endian order.
         */
        fun chunk(n: Int = 1600) = ByteArray(2 * n).also { b ->
            for (i in 0 until n) { val v = next().toInt(); b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte() }
        }
    }

    /** What [gate] lets through of [seconds] of [voice], fed in 100 ms chunks. */
    private fun passed(gate: VoicePrint.Gate, voice: Voice, seconds: Int): Int {
        var out = 0
        // Each chunk is stamped i * 100 ms, and the lengths of all returned arrays are summed.
        for (i in 0 until seconds * 10) out += gate.feed(voice.chunk(), 3200, i * 100L).size
        // A final silent chunk, stamped one second after the voice ends, is fed and its output
        // counted too.
        return out + gate.feed(ByteArray(3200), 3200, seconds * 1000L + 1000).size
    }

    @Test
    fun voiceLockEnrolsTheOwnerAndItsGatePassesOnlyThatVoice() {
        val owner = Voice(120.0, 1.0)
        // The owner's voice is returned for every read without pacing, so enrolment records it as
        // fast as it asks.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in 0 until n) b[off + i] = owner.next()
                return n
            }
        })
        val ui = Ui()
        ui.settings()
        ui.click("Voice & language"); ui.click("Meri awaaz (sirf boss ki sune)")
        // Leaving while it records lets Always-On listen again all the same.
        ui.core.store.alwaysOn.update(true)
        ui.click("🎙️  Record shuru karo")
        ui.waitFor("the recording") { ui.shows("🔴 Record ho raha hai... (6 second)") }
        // While recording, userPaused is set.
        assertTrue(ui.core.voice.userPaused)
        ui.back()
        // Leaving the screen mid-recording with Always-On set must clear userPaused.
        ui.waitFor("Always-On to resume") { !ui.core.voice.userPaused }
        // Always-On is turned off so the second recording can run to completion.
        ui.core.store.alwaysOn.update(false)
        ui.click("Voice & language"); ui.click("Meri awaaz (sirf boss ki sune)")
        ui.click("🎙️  Record shuru karo")
        ui.waitFor("the five clips and the profile", 30_000) { ui.shows("Ho gaya!") }
        val store = ui.core.store
        assertTrue(store.ownerVoiceOn.value && ui.shows("✅ Aapki awaaz save hai"))
        val profile = VoicePrint.profileOf(store)!!
        // The enrolled pitch must be within 6 Hz of the owner's 120 Hz.
        assertEquals(120.0, profile.f0, 6.0)

        val other = Voice(230.0, 0.5)
        // A fresh gate is made for each run, so the owner's audio leaves no state in the gate that
        // judges the other voice.
        assertTrue(passed(VoicePrint.gateFor(store)!!, owner, 3) > 0)
        assertEquals(0, passed(VoicePrint.gateFor(store)!!, other, 3))
        // After the toggle, ownerVoiceOn is false and gateFor returns null, so no gate applies.
        ui.toggle()
        assertFalse(store.ownerVoiceOn.value)
        assertEquals(null, VoicePrint.gateFor(store))
    }
}
