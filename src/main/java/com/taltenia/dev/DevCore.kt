/*
 * DevCore wires settings, chat history, call log, speech output and the voice session into one
 * object and runs conversational turns. A turn first reloads voice settings, records the user
 * text, and sends the whole history to the AI. The reply then takes one of several paths: an error
 * message, a plan-gated website build, or a generic action. sendTyped runs a turn on the
 * main-thread scope, guarded by the busy flag, and optionally speaks the result.
 * applyVoiceSettings turns the chosen language, personality and gender into TTS parameters.
 * destroy stops the voice session, shuts down TTS, then cancels pending coroutines.
 */
package com.taltenia.dev

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.taltenia.dev.ai.AiClient
import com.taltenia.dev.control.ActionExecutor
import com.taltenia.dev.data.CallLog
import com.taltenia.dev.data.ChatStore
import com.taltenia.dev.data.DevStore
import com.taltenia.dev.data.Languages
import com.taltenia.dev.data.Personalities
import com.taltenia.dev.data.Personality
import com.taltenia.dev.data.Planner
import com.taltenia.dev.voice.DevTts
import com.taltenia.dev.voice.GeminiTts
import com.taltenia.dev.voice.VoiceSession

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Single long-lived container for the settings store, chat store, call log,
 * the two TTS engines, the [VoiceSession] and a coroutine scope that shares
 * one `SupervisorJob` so a failed child doesn't kill unrelated work.
 */
class DevCore(context: Context) {

    /** Flag that callers set while the app is in the foreground. */
    @Volatile var appVisible: Boolean = false

    /**
     * Everything below is built from the application context, so the long-lived core never keeps
     * an Activity alive.
     */
    val app: Context = context.applicationContext
    val store = DevStore(app)
    val chat  = ChatStore(app)
    val callLog = CallLog(app)
    val gemini = GeminiTts(store)
    /**
     * DevTts takes the GeminiTts instance built on the line above, so these two declarations must
     * stay in this order.
     */
    val tts = DevTts(app, gemini)

    /**
     * VoiceSession receives this core mid-construction: fields declared above are ready, but
     * scope, busy, pendingSite and draft are not yet initialized.
     */
    val voice = VoiceSession(app, this)

    /**
     * Coroutines run on the main thread, so Compose state such as busy can be written directly
     * from them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Compose-observable and writable only here; it blocks overlapping typed turns.
     */
    var busy by mutableStateOf(false)
        private set
    /** Filename of a generated site awaiting preview (null = none). */
    var pendingSite by mutableStateOf<String?>(null)
    /** Text currently being typed by the user. */
    var draft by mutableStateOf("")

    /** Folder where generated websites are saved. */
    fun siteDir(): File = File(app.filesDir, "sites").apply { if (!exists()) mkdirs() }
    /**
     * listFiles returns null when the folder cannot be read, which yields an empty list; otherwise
     * .html files come newest first.
     */
    fun sites(): List<File> = siteDir().listFiles()?.filter { it.name.endsWith(".html") }
        ?.sortedByDescending { it.lastModified() } ?: emptyList()

    /** Result of one conversational turn. */
    data class Turn(val reply: String, val leavesApp: Boolean, val spoken: String = reply)

    /**
     * Run one conversational turn: append the user message, ask the AI,
     * handle any returned action and append the assistant message.
     * Returns the reply together with the text to speak aloud.
     */
    suspend fun turn(text: String, voiceMode: Boolean): Turn {
        // Settings changed since the previous turn take effect before any reply is spoken.
        applyVoiceSettings()
        chat.add("user", text)
        // The history is copied after the user message is added, so the AI sees the new text.
        val res = AiClient.ask(store, chat.current.toList(), voiceMode)
        if (res.error != null) {
            // The text shown in chat may carry the raw error code, while the spoken text never
            // does.
            val shown = friendlyError(res.error)
            chat.add("assistant", shown)
            return Turn(shown, false, spokenError(res.error))
        }
        chat.add("assistant", res.reply)
        var launched = false
        val action = res.action
        // Website building is only available when the plan allows it.
        if (action != null && action.type == "make_website" && !store.allow("website")) {
            val msg = "Website Builder aapke plan me nahi hai. Settings me Mera plan se Golden ya Premium lo."
            chat.add("system", "🔒 $msg")
            return Turn(res.reply + "\n" + msg, false, "Website banana aapke plan me nahi hai. Golden ya Premium plan lijiye.")
        }
        // Generate a website, save it, then mark it for preview.
        if (action != null && action.type == "make_website") {
            // A blank brief falls back to the user's original text.
            val brief = action.p("brief").ifBlank { text }
            chat.add("system", "🌐 Website ban rahi hai…")
            val g = AiClient.generateSite(store, brief)
            val html = g.first
            // When html is null, g.second holds the failure text, which is cut to 120 characters.
            if (html == null) {
                val msg = "Website nahi ban payi: ${g.second.take(120)}"
                chat.add("system", "⚠️ $msg")
                return Turn(res.reply + "\n" + msg, false, "Website nahi ban payi. Dobara try kijiye.")
            }
            // A millisecond timestamp name such as site_<millis>.html keeps saves from overwriting
            // each other.
            val name = "site_${System.currentTimeMillis()}.html"
            java.io.File(siteDir(), name).writeText(html)
            chat.add("system", "🌐 Website ready: $name")
            pendingSite = name
            // leavesApp is true so the caller knows a preview is waiting in pendingSite.
            return Turn(res.reply, true)
        }
        if (action != null) {
            val out = ActionExecutor.execute(app, store, action)
            chat.add("system", "⚡ ${out.message}")
            // Only this branch reads the executor's leavesApp; otherwise launched stays false.
            launched = out.leavesApp
        }
        return Turn(res.reply, launched)
    }

    /** Save a reply as a text file under the app's files ("saved/") and note where it went. */
    fun saveAsFile(text: String) {
        val dir = File(app.getExternalFilesDir(null) ?: app.filesDir, "saved").apply { mkdirs() }
        val f = File(dir, "reply_${System.currentTimeMillis()}.txt")
        f.writeText(text)
        chat.add("system", "💾 Saved: ${f.absolutePath}")
    }

    /** Pin a reply to the planner's timeline as a normal-priority task. */
    fun pinTimeline(text: String) {
        chat.add("system", "📌 " + Planner.addTask(app, text.replace('\n', ' ').take(120), "2"))
    }

    /** Fire-and-forget from non-suspend UI code. */
    fun sendTyped(raw: String) {
        val t = raw.trim()
        // Blank input, or input sent while a turn is running, is dropped rather than queued.
        if (t.isEmpty() || busy) return
        busy = true
        scope.launch {
            try {
                val result = turn(t, voiceMode = false)
                if (store.speakReplies.value) tts.speak(result.spoken)
            } finally { busy = false }
        }
    }

    fun speakText(text: String) { applyVoiceSettings(); tts.speak(text) }

    /** Speak a sample with the given Gemini voice for preview. */
    fun previewGeminiVoice(voice: String) {
        applyVoiceSettings()
        tts.geminiVoice = voice
        val n = store.assistantName.value
        // The sample line uses the current assistant name, with the preview voice set just before.
        tts.speak("Namaste, main $n hu. Bataiye, main aapki kya madad karu?")
    }

    /** Preview one of the personalities. */
    fun previewPersonality(p: Personality) { applyVoiceSettings(p); tts.speak(p.sample) }

    /** Language tag the STT engine should listen in. */
    fun sttTag(): String = Languages.resolve(
        store.language.value, store.customLanguage.value, store.customLangNote.value).sttTag

    /**
     * Push the current language / personality / tuning into the TTS engine,
     * so changes from the settings take effect on the next sentence.
     */
    fun applyVoiceSettings(personality: Personality? = null) {
        val lang = Languages.resolve(
            store.language.value, store.customLanguage.value, store.customLangNote.value)
        val p = personality
            ?: Personalities.find(store.personality.value, store.customPersonality.value)
        tts.geminiVoice = store.geminiVoice.value
        // Male lowers pitch: personality pitch 1.1 becomes 0.88, and a result of 2.6 is clamped to
        // 2.0; rate is speed times p.rate, e.g. 1.2×0.9=1.08, and is not clamped.
        val genderMod = if (store.isMale()) 0.8f else 1.0f
        tts.configure(
            lang.ttsTag,
            (p.pitch * genderMod).coerceIn(0.5f, 2.0f),
            store.speed.value * p.rate,
            store.volume.value,
            store.voiceName.value,
        )
    }

    /** Change the gender preference and flush it into the speech engine. */
    fun setGender(g: String) {
        // An unchanged gender skips both the store write and the TTS reconfiguration.
        if (store.gender.value == g) return
        store.gender.update(g)
        applyVoiceSettings()
    }

    private fun friendlyError(code: String): String = when {
        code == "NO_KEY" -> "Abhi koi API key nahi hai. Settings > Connections me Groq ya Gemini key daalo."
        code == "TIMEOUT" -> "Jawab aane me bahut der lag gayi (internet slow ya model busy). Dobara try karo. Tez jawab ke liye Groq key use karo (free)."
        else -> "AI se jawab nahi mila.\n${code.take(220)}"
    }

    private fun spokenError(code: String): String = when {
        code == "NO_KEY" -> "Pehle settings me API key daaliye."
        code == "TIMEOUT" -> "Jawab aane me der lag gayi. Dobara boliye."
        else -> "Mujhe abhi jawab nahi mila. Internet aur API key check kijiye."
    }

    fun destroy() {
        // This runs when CoreHolder releases the core; once the scope is cancelled, sendTyped
        // launches nothing.
        voice.end()
        tts.shutdown()
        scope.cancel()
    }
}
