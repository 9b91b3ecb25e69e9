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
    private val app = RuntimeEnvironment.getApplication()

    @Before fun mic() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun off() { ShadowAudioRecord.clearSource() }

    /** Taps the unlabeled orb on Home: the clickable just before its caption. */
    private fun tapOrb(ui: Ui) {
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        val all = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { all.add(n); n.children.forEach(::walk) }
        roots(ui.activity.window.decorView).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        val cap = all.indexOfFirst { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith("Orb dabao") || it.text.startsWith("Sun raha") }
        }
        val orb = all.subList(0, cap).last { it.config.getOrNull(SemanticsActions.OnClick) != null }
        orb.config[SemanticsActions.OnClick].action!!.invoke()
        ui.settle()
    }

    /** A mic that hears [speechMs] of a loud tone, then silence, a 100 ms chunk per 20 ms of real time. */
    private fun micSpeaks(speechMs: Int) {
        var sent = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until n / 2) {
                    val t = sent + i
                    val v = if (t < speechMs * 16L) (6000 * sin(2 * PI * 180 * t / 16000)).toInt() else 0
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
            if (states.lastOrNull() != v.state) states.add(v.state)
            ui.core.chat.current.any { it.role == "assistant" && it.text.contains("stand-in ka jawab") } &&
                v.state == VState.Listening
        }
        assertTrue("$states", states.contains(VState.Speaking))
        assertTrue(ui.core.chat.current.any { it.role == "user" && it.text.contains("awaaz") })
        // The Live screen: mute, minimize (session keeps running), stop.
        ui.click("⚡", exact = true)
        ui.click("🎙️", exact = true)
        assertTrue(v.muted && ui.shows("Muted"))
        ui.click("⌄", exact = true)
        assertTrue(v.active && ui.shows("tap karke roko"))
        ui.click("⚡", exact = true)
        ui.click("Tap to stop")
        assertFalse(v.active)
        assertEquals(VState.Idle, v.state)
    }
}
