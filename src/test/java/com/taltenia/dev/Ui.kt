package com.taltenia.dev

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.taltenia.dev.data.DevStore
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Drives the real MainActivity by its Compose semantics: finds nodes by their text, clicks them,
 * types into fields, and moves the paused main looper on so frames and effects run.
 */
@OptIn(ExperimentalComposeUiApi::class)
class Ui(paidFeatures: String = "astro,doctor,call,website", signedIn: Boolean = true) {
    val core: DevCore
    val activity: MainActivity

    init {
        val store = DevStore(RuntimeEnvironment.getApplication())
        store.loggedOutV156.update(true)
        store.ownerVoiceAsked.update(true)
        // Signed out against the account stand-in, or signed in with the account server out of
        // reach so no refresh resets the plan below.
        if (!signedIn) store.authServer.update(Stubs.account()) else {
            store.authServer.update("http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/api.php")
            store.authToken.update("test-token")
            // Test-only: a paid plan with these features, as the server's refresh would store it.
            store.planName.update("Premium")
            store.planFeat.update(paidFeatures)
            store.planExp.update("${System.currentTimeMillis() / 1000 + 86_400}")
        }
        store.geminiKey.update("AIza" + "A".repeat(35))
        Stubs.ai()
        // AuthClient's OkHttp keeps the trust store of its first use: set the stand-in's up first.
        Stubs.account()
        CoreHolder.release()
        // The orb animates for ever: frames come only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Compose keeps the Choreographer of the JVM's first test; Robolectric drops the frame it
        // had pending between tests, leaving it (and Compose's dispatcher) marked as scheduled.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(ui.choreographer, false)
        for (f in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(ui, false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        core = CoreHolder.get(activity)
        // The splash (a bare orb) stays until the update check answers or times out.
        waitFor("the splash to end") { texts().isNotEmpty() }
    }

    /** Moves the main clock on by [ms], letting background work (the stand-ins) answer meanwhile. */
    fun settle(ms: Long = 400) = repeat((ms / 100).toInt()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Settles until [cond] holds, failing after [ms] of real time. */
    fun waitFor(what: String, ms: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(40); settle(100)
        }
    }

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The activity's window and any dialog windows over it. */
    private fun roots(): List<ViewRootForTest> {
        val wm = Class.forName("android.view.WindowManagerGlobal")
        val views = wm.getDeclaredField("mViews").apply { isAccessible = true }
            .get(wm.getMethod("getInstance").invoke(null)) as List<*>
        val decor = activity.window.decorView
        return (listOf(decor) + views.filterIsInstance<View>().filter { it.isAttachedToWindow && it !== decor })
            .flatMap { roots(it) }
    }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach(::walk) }
        // Lazy lists place their items in a measure pass that Robolectric's frames leave to draw.
        roots().forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    /** Every text on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun shows(text: String) = nodes().any { n -> n.words().any { it.contains(text) } }

    private fun find(text: String, exact: Boolean, nth: Int = 0, action: (SemanticsNode) -> Boolean): SemanticsNode {
        val all = nodes().filter(action)
        return all.filter { n -> n.words().any { it == text } }.getOrNull(nth)
            ?: all.filter { n -> !exact && n.words().any { it.contains(text) } }.getOrNull(nth)
            ?: throw AssertionError("No node \"$text\" on screen: ${texts()}")
    }

    /** Clicks the [nth] clickable whose text is [text] (or, failing that, contains it), then settles if [wait]. */
    fun click(text: String, exact: Boolean = false, nth: Int = 0, wait: Boolean = true) {
        val n = find(text, exact, nth) { it.config.getOrNull(SemanticsActions.OnClick) != null }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        if (wait) settle()
    }

    /** Flips the [nth] switch on screen. */
    fun toggle(nth: Int = 0) {
        nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[nth]
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Moves the [nth] slider on screen to [value]. */
    fun slide(nth: Int, value: Float) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[nth]
            .config[SemanticsActions.SetProgress].action!!.invoke(value)
        settle()
    }

    /** Types [value] into the field showing [label] (its current text or placeholder). */
    fun type(label: String, value: String) {
        val n = find(label, false) { it.config.getOrNull(SemanticsActions.SetText) != null }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Switches the app to the phone's own voice, its engine reporting ready as a device's would. */
    fun systemVoice() {
        core.store.voiceEngine.update("system")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** The text the app last spoke through the system voice. */
    fun spoken(): String = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.orEmpty()

    /** Taps "📷 Photo chuno" and answers the picker with a [width]×[height] JPEG named [name]. */
    fun pickPhoto(name: String, width: Int, height: Int) {
        val photo = File(activity.cacheDir, name)
        photo.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        click("📷 Photo chuno")
        val pick = shadowOf(activity).peekNextStartedActivityForResult()
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    /** Opens Settings through the profile menu, from Home or one screen away from it. */
    fun settings() {
        if (!shows("👤")) back()
        click("👤", exact = true); click("Settings", exact = true)
        waitFor("settings") { shows("Apne AI ko apne hisab se banao") }
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }
}
