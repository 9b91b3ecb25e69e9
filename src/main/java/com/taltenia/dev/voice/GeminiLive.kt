/*
 * Runs a hands-free spoken session against the Gemini Live WebSocket. start() resolves candidate
 * model names off the main thread, opens the socket and sends one setup message carrying the
 * voice, system instruction and tool declarations. After the server's setupComplete, a mic thread
 * streams 16 kHz PCM as base64 JSON, while server audio is decoded, queued and played by a
 * playback thread at 24 kHz. Transcriptions become subtitles and are recorded at each turn end,
 * tool calls are answered in one batched toolResponse, and standby suppresses output and tools
 * until the wake phrase is heard. Volatile flags such as running, ready, speaking, playbackEnd and
 * standby are shared by the socket, mic, playback and main threads.
 */
package com.taltenia.dev.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.taltenia.dev.DevCore
import com.taltenia.dev.ai.AiClient
import com.taltenia.dev.ai.DevAction
import com.taltenia.dev.control.ActionExecutor
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/** Hands-free realtime voice session over the Gemini Live WebSocket, with mic
 *  capture and speaker playback. Behaviour can be adjusted through [LiveConfig]. */
class GeminiLive(
    private val app: Context,
    private val core: DevCore,
    private val cb: Callback,
    private val cfg: LiveConfig? = null
) {
    /**
     * Callbacks are delivered through the main-thread handler. Those sent with post() are dropped
     * once running is false, while onError goes through postAlways() and still arrives after the
     * session has shut itself down.
     */
    interface Callback {
        fun onState(state: VState)
        fun onLevel(level: Float)            // 0..1
        fun onPartial(text: String)          // user or bot subtitle — never shown in standby
        fun onError(message: String, connected: Boolean)
        fun onWake() {}                      // wake code heard in standby
        fun onLeaveApp()                     // a tool result left the app: step away after the turn
    }

    /**
     * Main-looper handler that moves UI callbacks, chat writes and ActionExecutor calls off the
     * socket, mic and playback threads.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 keeps the long-lived socket open while it is idle. The 20-second ping
     * detects dead links, which then surface through onFailure and lost().
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * Replaced on every connect() and nulled by stop(), so readers on other threads take a local
     * snapshot before using it.
     */
    @Volatile private var ws: WebSocket? = null
    /**
     * running means the session is wanted and gates every listener and post(). ready means the
     * current socket has answered setup, and the mic loop runs only while both are true.
     */
    @Volatile private var running = false
    @Volatile private var ready = false
    /** Counts start() calls, so a socket left from an earlier session never reaches lost(). */
    @Volatile private var session = 0
    /** Set when a tool result leaves the app; a few seconds after the turn
     *  finishes the session steps away. */
    @Volatile private var leaveAfterTurn = false

    // Model fallback and reconnect state
    private var models = listOf<String>()
    /**
     * Index into models. lost() advances it only before any socket has completed setup.
     */
    private var modelIndex = 0
    /**
     * Set once any socket reaches setupComplete. After that, failures are treated as dropped
     * sessions to reconnect rather than bad model names.
     */
    @Volatile private var everConnected = false
    /**
     * Consecutive reconnect attempts, capped at 3 in lost() and reset to 0 by each setupComplete.
     */
    private var reconnects = 0

    // Mic
    private var rec: AudioRecord? = null
    /**
     * A non-null value stops startMic() from opening a second recorder. The thread itself ends
     * when running or ready turns false.
     */
    private var micThread: Thread? = null
    /**
     * Read by the mic loop on every frame, so muting takes effect within one 100 ms chunk.
     */
    @Volatile private var muted = false
    /** The recorder's echo canceller and noise suppressor, released with it in stopMic. */
    private var effects = listOf<android.media.audiofx.AudioEffect>()

    // Speaker
    private var track: AudioTrack? = null
    private var playThread: Thread? = null
    /**
     * Unbounded queue of decoded PCM. The socket listener produces into it and playThread consumes
     * it.
     */
    private val playQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Wall-clock millisecond time at which the queued audio should finish playing. It is reset to
     * 0 when the server reports an interruption.
     */
    @Volatile private var playbackEnd = 0L
    /**
     * True while the playback thread is emitting audio. It drives the Speaking/Listening state
     * changes and suppresses mic level reports.
     */
    @Volatile private var speaking = false

    // Standby: only listen for the owner's wake code; model audio and tool
    // calls are ignored until it is heard.
    @Volatile var standby = false

    /** The wake code to listen for in standby. */
    @Volatile var wakePhrase: String = ""
    /**
     * Used only by the ungated mic path while in standby.
     */
    @Volatile private var lastVoice = 0L              // last time speech was heard in standby

    // Live subtitles while connected (the user sees what was understood).
    private val userText = StringBuilder()
    private val botText = StringBuilder()
    /**
     * Trimmed in handle() so it never grows far beyond 240 characters.
     */
    private val standbyHeard = StringBuilder()        // rolling window while idle

    /**
     * Used only for make_website builds, so generation and file writing stay off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO) // async website builds

    /**
     * Ignored while already running. It resets the model and reconnect counters and builds the
     * AudioTrack before any server audio can arrive.
     */
    fun start() {
        if (running) return
        running = true; ready = false; everConnected = false; reconnects = 0; modelIndex = 0; session++
        // Thinking is shown until setupComplete switches the state to Listening.
        cb.onState(VState.Thinking)
        startPlayback()

        // Fetching the model list may block, so it runs on its own thread rather than the
        // caller's.
        Thread {
            // Any failure, such as a missing key, falls back to a single fixed model name.
            models = try {
                val key = core.store.geminiKey.value.trim()
                AiClient.geminiLiveModels(key, core.store.liveModel.value)
            } catch (_: Exception) {
                listOf("gemini-3.8-live")
            }
            // Rechecked because stop() may have run while the list was being fetched.
            if (running) connect()
        }.start()
    }

    /**
     * Clearing running first turns the onClosed → lost() call that follows the close into a no-op,
     * and it also drops callbacks that are still pending.
     */
    fun stop() {
        running = false; ready = false
        // Close code 1000 is a normal closure.
        try { ws?.close(1000, "bye") } catch (_: Exception) {}
        ws = null
        stopMic(); stopPlayback()
        speaking = false
    }

    // ---- Controls ----

    /** Push a text turn into the open session. */
    fun sendText(text: String) {
        // Sends a text turn as realtimeInput. If there is no socket the call does nothing, and
        // exceptions are swallowed.
        try {
            val msg = JSONObject().put("realtimeInput", JSONObject().put("text", text)).toString()
            ws?.send(msg)
        } catch (_: Exception) {}
    }

    /** Stop forwarding mic audio; the level meter drops to zero. */
    fun setMuted(m: Boolean) {
        // When muting, the level is pushed to zero at once so the meter does not freeze on the
        // last mic value.
        muted = m
        if (m) post { cb.onLevel(0f) }
    }

    /**
     * running is checked when the runnable executes on the main thread, not when it is posted.
     */
    private fun post(r: () -> Unit) { main.post { if (running) r() } }

    // ---- Connection ----

    private fun connect() {
        // The key is re-read on every connect, so a changed key is used on reconnects.
        val key = core.store.geminiKey.value.trim()
        // getOrNull falls back to the fixed name when the list is empty or the index is past its
        // end.
        val model = models.getOrNull(modelIndex) ?: "gemini-3.8-live"
        val url = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta" +
            ".GenerativeService.BidiGenerateContent?key=$key"
        // Keeps the mic loop off until this new socket answers setup.
        ready = false
        val mine = session
        val req = Request.Builder().url(AiClient.routed(url)).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(w: WebSocket, r: Response) {
                if (!running) return
                // Setup has to be the first frame. The server's setupComplete reply is what
                // handle() waits for.
                w.send(setupMessage(model))
            }

            override fun onMessage(w: WebSocket, text: String) { handle(text) }
            // Binary frames are decoded as UTF-8 and parsed as the same JSON as text frames.
            override fun onMessage(w: WebSocket, bytes: ByteString) { handle(bytes.utf8()) }
            // Completes the close handshake. onClosed then routes the drop into lost().
            override fun onClosing(w: WebSocket, code: Int, r: String) { w.close(1000, null) }
            override fun onClosed(w: WebSocket, code: Int, r: String) { if (mine == session) lost("Closed $code $r") }
            override fun onFailure(w: WebSocket, t: Throwable, response: Response?) {
                val code = response?.code
                // The reason is the exception message or, failing that, its class name, plus the
                // HTTP status when there is one. For example, an EOFException with a 403 response
                // gives "EOFException (HTTP 403)".
                if (mine == session) lost((t.message ?: t.javaClass.simpleName) + if (code != null) " (HTTP $code)" else "")
            }
        })
    }

    /** Connection dropped — retry with further model candidates, then reconnect. */
    private fun lost(reason: String) {
        if (!running) return
        // early means this socket failed before setupComplete.
        val early = !ready
        ready = false
        stopMic()
        // A model-name retry happens only if the session never connected, another candidate exists
        // and the index is below 2, so at most three models are tried. With 5 candidates, indexes
        // 0, 1 and 2 are tried and then the session gives up. With 2 candidates, only 0 and 1 are
        // tried.
        if (early && !everConnected && modelIndex + 1 < models.size && modelIndex < 2) {
            modelIndex++
            connect()           // model-name retry
            return
        }
        // The session never connected and no candidates are left. It stops and reports with
        // connected=false, trimming the reason to 180 characters.
        if (early && !everConnected) {
            running = false     // nothing continuous was running yet — give up cleanly
            postAlways { cb.onError(reason.take(180), false) }
            return
        }
        // Once connected, a drop, a goAway close or a failed re-setup leads to up to three
        // reconnects, each 600 ms apart on a fresh thread. A successful setup resets the count.
        if (reconnects < 3) {
            reconnects++
            Thread {
                try { Thread.sleep(600) } catch (_: Exception) {}
                if (running) connect()
            }.start()
        } else {
            // The fourth consecutive failure ends the session and reports it with connected=true.
            running = false
            postAlways { cb.onError("Live connection toot gaya: ${reason.take(120)}", true) }
        }
    }

    /**
     * Unlike post(), this does not check running, which the error paths need because they clear
     * running before posting.
     */
    private fun postAlways(r: () -> Unit) {
        main.post { r() }
    }

    /**
     * Builds the single setup frame. The system text comes from cfg.system or AiClient.liveSystem,
     * and the empty inputAudioTranscription and outputAudioTranscription objects switch on the
     * transcripts that handle() reads.
     */
    private fun setupMessage(model: String): String {
        val voice = core.store.geminiVoice.value
        return JSONObject()
            .put("setup", JSONObject()
                .put("model", "models/$model")
                .put("generationConfig", JSONObject()
                    .put("responseModalities", JSONArray().put("AUDIO"))
                    .put("speechConfig", JSONObject().put("voiceConfig",
                        JSONObject().put("prebuiltVoiceConfig", JSONObject().put("voiceName", voice)))))
                .put("systemInstruction", JSONObject().put("parts", JSONArray()
                    .put(JSONObject().put("text",
                        cfg?.system ?: AiClient.liveSystem(core.store)))))
                .put("tools", JSONArray().put(JSONObject()
                    .put("functionDeclarations", allDeclarations())))
                // Subtitles of what the user said and what the assistant says back.
                .put("inputAudioTranscription", JSONObject())
                .put("outputAudioTranscription", JSONObject()))
            .toString()
    }

    /**
     * Every parameter is typed STRING and none is marked required, so the model may omit any of
     * them. For example, fn("go_home", desc) has no parameters key, while fn("scroll", desc,
     * "direction" to "up or down") gets an OBJECT whose properties contain a single STRING
     * property named direction.
     */
    private fun fn(name: String, desc: String, vararg props: Pair<String, String>): JSONObject {
        val o = JSONObject().put("name", name).put("description", desc)
        if (props.isNotEmpty()) {
            val p = JSONObject()
            for ((k, d) in props) p.put(k, JSONObject().put("type", "STRING").put("description", d))
            o.put("parameters", JSONObject().put("type", "OBJECT").put("properties", p))
        }
        return o
    }

    /**
     * Without a cfg, only the built-in tools are declared. With onlyExtra, the result is just
     * cfg.extraTools, or an empty array if that is null. Otherwise the extras are appended after
     * the built-ins.
     */
    private fun allDeclarations(): JSONArray {
        val c = cfg ?: return declarations()
        val arr = if (c.onlyExtra) JSONArray() else declarations()
        c.extraTools?.let { for (i in 0 until it.length()) arr.put(it.get(i)) }
        return arr
    }

    /**
     * These names reach cfg.toolHandler or ActionExecutor as DevAction names. make_website is
     * intercepted in handleTools.
     */
    private fun declarations(): JSONArray = JSONArray()
        .put(fn("open_app", "Open an installed app on the phone", "app" to "App name, e.g. WhatsApp, YouTube"))
        .put(fn("call", "Call a contact or number", "contact" to "Contact name", "number" to "Phone digits, only if the user said a number"))
        .put(fn("whatsapp", "Send a WhatsApp message", "contact" to "Contact name", "number" to "Phone digits, optional", "text" to "Message text"))
        .put(fn("play_music", "Play a song or artist on YouTube", "query" to "Song or artist"))
        .put(fn("open_url", "Open a web link", "url" to "https url"))
        .put(fn("search_web", "Search the web in the browser", "query" to "Search text"))
        .put(fn("tap", "Tap a visible text on the screen", "text" to "Visible text"))
        .put(fn("type_text", "Type text into the focused field", "text" to "Text to type"))
        .put(fn("scroll", "Scroll the screen", "direction" to "up or down"))
        .put(fn("go_home", "Go to the phone home screen"))
        .put(fn("go_back", "Press the back button"))
        .put(fn("media_control", "Control the music/video that is playing on the phone",
            "cmd" to "next, previous, pause, play, volume_up or volume_down"))
        .put(fn("call_talk", "Phone someone and talk to them yourself on speaker to deliver a message or handle a task, then report back",
            "contact" to "Contact name", "number" to "Phone digits, optional",
            "goal" to "What to tell or ask them, in detail"))
        .put(fn("make_website", "Build a complete website for the user",
            "brief" to "Topic, sections, style and language of the website"))
        .put(fn("guard_on", "Turn ON Touch Guard: the phone is left alone, and anyone who touches, lifts or wakes it gets photographed with the front camera and the owner is alerted. Use when the user says they are going out / leaving the phone / asks to lock the touch."))
        .put(fn("guard_off", "Turn OFF Touch Guard and tell the owner what happened meanwhile (how many times, when, how many photos). Use when the owner is back."))
        .put(fn("guard_report", "Tell the owner right now what Touch Guard caught (who touched / picked up the phone, times, photos taken). Use when the owner asks 'kya hua', 'koi aaya tha', 'kisi ne phone chhua'."))
        .put(fn("briefing", "Give the owner the morning briefing: today's date, calendar events and the top priority tasks. Use when they say 'good morning', 'aaj ka briefing', 'aaj kya hai', 'din ka plan'. Read the result out naturally."))
        .put(fn("calendar_today", "Read the phone calendar events", "days" to "How many days from today, 1 for today only, 7 for the week"))
        .put(fn("add_event", "Add an event to the phone calendar", "title" to "Event name", "date" to "yyyy-MM-dd, or aaj / kal / parso", "time" to "24h HH:mm", "minutes" to "Duration in minutes, optional"))
        .put(fn("task_add", "Add a task to the priority to-do list", "text" to "The task", "priority" to "high, normal or low"))
        .put(fn("task_list", "Read the pending priority tasks, most important first"))
        .put(fn("task_done", "Mark a task as finished", "text" to "Part of the task name"))


    // ---- Incoming server messages ----

    private fun handle(text: String) {
        // Runs on the WebSocket listener's thread for each frame. Invalid JSON is skipped
        // silently.
        if (!running) return
        val o = try { JSONObject(text) } catch (_: Exception) { return }

        if (o.has("setupComplete")) {
            // everConnected moves lost() into reconnect mode, and resetting reconnects makes the
            // cap count only consecutive failures.
            ready = true; everConnected = true; reconnects = 0
            // Because lost() always calls stopMic(), which clears micThread, each fresh
            // setupComplete starts a new recorder.
            startMic()
            post { cb.onState(VState.Listening) }
            // Have the assistant speak the configured opening line now.
            cfg?.opening?.let { sendText(it) }
            return
        }

        o.optJSONObject("serverContent")?.let { sc ->
            if (sc.optBoolean("interrupted")) {   // user barged in → drop queued bot audio
                playQueue.clear()
                playbackEnd = 0L
                try { track?.pause(); track?.flush(); track?.play() } catch (_: Exception) {}
            }
            val parts = sc.optJSONObject("modelTurn")?.optJSONArray("parts")
            if (parts != null) {
                for (i in 0 until parts.length()) {
                    // Each part may carry base64 PCM in inlineData. In standby it is discarded, so
                    // the assistant stays silent.
                    val data = parts.optJSONObject(i)?.optJSONObject("inlineData")
                        ?.optString("data").orEmpty()
                    if (data.isNotEmpty() && !standby) {
                        enqueueAudio(Base64.decode(data, Base64.DEFAULT))
                    }
                }
            }
            // User speech arrives in fragments, which are appended to build the subtitle.
            val inT = sc.optJSONObject("inputTranscription")?.optString("text").orEmpty()

            if (standby) {
                // Listening only for the secret wake code.
                if (inT.isNotEmpty()) {
                    standbyHeard.append(inT)
                    val heard = standbyHeard.toString()
                    // The whole window is matched, so a wake phrase split across several fragments
                    // can still be recognised.
                    if (WakeWord.matches(heard, wakePhrase)) {
                        // On a match, standby is left, every text buffer and queued audio is
                        // cleared, and a hidden text turn asks for a short spoken acknowledgement.
                        standby = false
                        standbyHeard.setLength(0)
                        userText.setLength(0); botText.setLength(0)
                        playQueue.clear()
                        post { cb.onWake() }
                        sendText("(The owner just said your secret wake code. Reply with one very short acknowledgement such as 'ji, boliye' and wait for their request.)")
                    } else if (standbyHeard.length > 240) {
                        standbyHeard.delete(0, 120) // rolling window keeps the phrase match alive
                    }
                }
                if (sc.optBoolean("turnComplete")) {
                    // In standby, a completed turn wipes every buffer, so the wake phrase has to
                    // be heard within one server turn.
                    standbyHeard.setLength(0); userText.setLength(0); botText.setLength(0)
                }
            } else if (inT.isNotEmpty()) {
                // New user speech after assistant text means the previous exchange is over, so it
                // is recorded before the new user text starts.
                if (botText.isNotEmpty()) flushTurn()   // previous turn ended — record it
                userText.append(inT)
                val shown = userText.toString()
                post { cb.onPartial(shown) }
            }
            val outT = sc.optJSONObject("outputTranscription")?.optString("text").orEmpty()
            if (outT.isNotEmpty() && !standby) {
                botText.append(outT)
                val shown = botText.toString()
                post { cb.onPartial(shown) }
            }
            // The normal end of an exchange, recorded outside standby.
            if (sc.optBoolean("turnComplete") && !standby) flushTurn()
        }

        // Tool calls can arrive in the same frame as server content and are handled after it.
        o.optJSONObject("toolCall")?.let { handleTools(it) }

        // Closing from this side leads to onClosing/onClosed and then lost(). Because the session
        // was ready, that takes the reconnect path.
        if (o.has("goAway")) {
            // Server is about to close: reconnect seamlessly.
            try { ws?.close(1000, "reconnect") } catch (_: Exception) {}
        }
    }

    /** A complete exchange (user said X → assistant said Y). Record it in the
     *  configured transcript sink, or in the chat history when there is none.
     *  Also runs the delayed leave-app step. */
    private fun flushTurn() {
        // Both buffers are copied and cleared on the socket thread before posting, so later
        // fragments cannot leak into this record.
        val u = userText.toString().trim(); val b = botText.toString().trim()
        userText.setLength(0); botText.setLength(0)
        // If both texts are empty, the method returns before the leave-app check, and
        // leaveAfterTurn stays set until a turn that has text.
        if (u.isEmpty() && b.isEmpty()) return
        // A transcript sink receives the roles "caller" and "assistant". Otherwise chat history
        // receives "user" and "assistant".
        val sink = cfg?.onTranscript
        main.post {
            if (sink != null) {
                if (u.isNotEmpty()) sink("caller", u)
                if (b.isNotEmpty()) sink("assistant", b)
            } else {
                if (u.isNotEmpty()) core.chat.add("user", u)
                if (b.isNotEmpty()) core.chat.add("assistant", b)
            }
        }
        // Step away from the app a few seconds after the turn.
        if (leaveAfterTurn) {
            leaveAfterTurn = false
            // The step-away fires 3.5 s later, and only if the session is still running.
            main.postDelayed({ if (running) cb.onLeaveApp() }, 3500)
        }
    }

    private fun handleTools(tc: JSONObject) {
        // A frame without functionCalls is ignored.
        val calls = tc.optJSONArray("functionCalls") ?: return
        // Standby safety net: the model may try to act (e.g. make_website)
        // off a line that was not the wake code. Refuse every call.
        if (standby) {
            // Every call is answered at once with its id and name and an ignored result, all in
            // one toolResponse, so the model is not left waiting.
            val res = JSONArray()
            for (i in 0 until calls.length()) {
                val c = calls.getJSONObject(i)
                res.put(JSONObject().put("id", c.optString("id")).put("name", c.optString("name"))
                    .put("response", JSONObject().put("result",
                        "ignored: standby, the owner has not said the wake code")))
            }
            ws?.send(JSONObject().put("toolResponse", JSONObject()
                .put("functionResponses", res)).toString())
            return
        }
        post { cb.onState(VState.Thinking) }
        val results = JSONArray()        // filled from several threads
        // The latch holds one count per call. With zero calls, the wait returns at once and an
        // empty response is sent.
        val pending = CountDownLatch(calls.length())
        for (i in 0 until calls.length()) {
            val c = calls.getJSONObject(i)
            val id = c.optString("id"); val name = c.optString("name")
            // Arguments are flattened to strings with optString, and missing args become an empty
            // map.
            val args = c.optJSONObject("args") ?: JSONObject()
            val params = HashMap<String, String>()
            val keys = args.keys()
            while (keys.hasNext()) { val k = keys.next(); params[k] = args.optString(k) }
            val action = DevAction(name, params)
            // Each call's completion has to run exactly once. It sets the leave flag, posts a
            // system chat line, adds the result under the lock and counts the latch down.
            val finish = { msg: String, leaves: Boolean ->
                if (leaves) leaveAfterTurn = true
                main.post { core.chat.add("system", "⚡ $msg") }
                synchronized(results) {
                    results.put(JSONObject().put("id", id).put("name", name)
                        .put("response", JSONObject().put("result", msg)))
                }; pending.countDown()
            }
            // A configured tool handler gets the first try on the main thread;
            // calls it leaves unanswered fall back to the action executor.
            val handler = cfg?.toolHandler
            // The handler runs on the main thread. A null return falls back to ActionExecutor.
            if (handler != null) {
                main.post {
                    val custom = handler(name, params)
                    if (custom != null) {
                        finish(custom, false)
                    } else {
                        val r = ActionExecutor.execute(app, core.store, action)
                        finish(r.message, r.leavesApp)
                    }
                }
            } else if (name == "make_website" && !core.store.allow("website")) {
                finish("Website Builder user ke plan me nahi hai. Unhe batao ki Golden ya Premium plan lena hoga.", false)
            } else if (name == "make_website") {
                // Build the site in the background, then show it.
                scope.launch {
                    // Generation returns either the HTML or an error text.
                    val (html, err) = AiClient.generateSite(core.store, action.p("brief"))
                    if (html == null) {
                        finish("Website nahi ban payi: ${err.take(80)}", false)
                    } else {
                        // The file name is made unique with the current time, for example
                        // site_<millis>.html in core.siteDir(), and pendingSite is then set on the
                        // main thread.
                        val file = "site_${System.currentTimeMillis()}.html"
                        File(core.siteDir(), file).writeText(html)
                        main.post { core.pendingSite = file }
                        // Reported with leaves=true, so the session steps away after this turn.
                        finish("Website ban gayi aur screen par khul gayi", true)
                    }
                }
            } else {
                main.post {   // run on the main thread
                    val r = ActionExecutor.execute(app, core.store, action)
                    finish(r.message, r.leavesApp)
                }
            }
        }
        // Handlers may answer from any thread — wait (bounded) for all of them,
        // then send ONE toolResponse with the complete set of ids.
        Thread {
            // The wait is bounded at 120 s. After a timeout, the response carries only the results
            // that have already arrived.
            try { pending.await(120, TimeUnit.SECONDS) } catch (_: Exception) {}
            synchronized(results) { }    // fence: all put()s visible before send
            val msg = JSONObject().put("toolResponse",
                JSONObject().put("functionResponses", results))
            // ws is read at send time, so after a reconnect the response goes to whichever socket
            // is current.
            ws?.send(msg.toString())
        }.start()
    }

    // ---- Microphone (16 kHz PCM16 mono, chunks streamed to Gemini) ----

    private fun startMic() {
        // A second call while a mic thread exists does nothing.
        if (micThread != null) return
        val rate = 16000
        // The recorder buffer is at least 6400 bytes, which is 200 ms at 16000 samples × 2 bytes.
        // The source is cfg.micSource or VOICE_COMMUNICATION.
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
            AudioRecord(cfg?.micSource ?: MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 3200 * 2))
        } catch (_: Exception) { null }
        // On failure, the error is reported with connected=true while the session keeps running
        // without a mic.
        if (r == null || r.state != AudioRecord.STATE_INITIALIZED) {
            postAlways { cb.onError("Microphone start nahi hua", true) }
            return
        }
        try {
            // Echo cancellation and noise suppression are attached to the recorder's session when
            // the device supports them. Errors are ignored.
            if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(r.audioSessionId)?.let { it.enabled = true; effects += it }
            if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(r.audioSessionId)?.let { it.enabled = true; effects += it }
        } catch (_: Exception) {}
        rec = r
        r.startRecording()
        // Standalone sessions run the mic through the owner's voice-print gate.
        val gate = if (cfg == null) VoicePrint.gateFor(core.store) else null
        micThread = Thread {
            val buf = ByteArray(3200) // 100 ms @ 16kHz
            // The loop ends when stop() or lost() clears running or ready.
            while (running && ready) {
                val n = r.read(buf, 0, buf.size)
                // Reads that return nothing or an error code are skipped.
                if (n <= 0) continue
                val now = System.currentTimeMillis()
                // While the assistant is talking (plus 350 ms), mic audio is
                // only forwarded when barge-in is enabled.
                val botSpeaking = now < playbackEnd + 350

                // In standby only forward audio within 1.5 s of detected speech.
                val chunks = if (gate != null) {
                    // feed() sees every frame, even frames that are then dropped because of mute
                    // or speech overlap.
                    val gated = gate.feed(buf, n, now)
                    if (muted || (botSpeaking && !core.store.liveBargeIn.value)) emptyList() else gated
                } else {
                    // Outside standby every frame counts as voiced. In standby, a frame louder
                    // than 0.07 refreshes lastVoice and frames are forwarded for 1.5 s after it.
                    // For example, speech at 0 ms lets the frames at 100–1400 ms through but not
                    // the one at 1500.
                    val voiced = !standby || run {
                        if (rms(buf, n) > 0.07f) lastVoice = now
                        now - lastVoice < 1500
                    }
                    if (!muted && voiced && !(botSpeaking && !core.store.liveBargeIn.value))
                        // The buffer is reused by the next read, so the forwarded bytes are
                        // copied.
                        listOf(buf.copyOf(n)) else emptyList()
                }
                if (chunks.isNotEmpty()) {
                    // Snapshot: a concurrent stop() nulls `ws`.
                    val conn = ws
                    if (conn != null) for (out in chunks) {
                        // Back-pressure: a stalled socket must drop audio, not
                        // balloon memory.
                        if (conn.queueSize() >= 1_000_000L) break
                        conn.send(JSONObject().put("realtimeInput", JSONObject().put("audio",
                            JSONObject().put("data",
                                Base64.encodeToString(out, 0, out.size, Base64.NO_WRAP))
                                .put("mimeType", "audio/pcm;rate=16000"))).toString())
                    }
                    // Report the mic level only while the assistant isn't speaking.
                    if (!speaking) {
                        // The level comes from the raw frame, not the gated output.
                        val level = rms(buf, n) // 0..1 for the UI
                        post { cb.onLevel(level) }
                    }
                }
            }
        }.also { it.start() }
    }

    private fun stopMic() {
        // Only clears the references and releases the recorder. The loop stops because stop() or
        // lost() has already cleared running or ready.
        val r = rec; rec = null; micThread = null
        if (r != null) { try { r.stop() } catch (_: Exception) {}; try { r.release() } catch (_: Exception) {} }
        effects.forEach { try { it.release() } catch (_: Exception) {} }; effects = emptyList()
    }

    /**
     * Samples are little-endian 16-bit values, and a trailing odd byte is ignored. The RMS is
     * divided by 32768, multiplied by 5 and clamped, so a raw RMS of 3276.8 gives 0.5, and the
     * standby threshold 0.07 corresponds to about 459.
     */
    private fun rms(b: ByteArray, n: Int): Float {
        var sum = 0.0; var c = 0
        var i = 0
        while (i + 1 < n) {
            val s = ((b[i].toInt() and 0xFF) or (b[i + 1].toInt() shl 8)).toShort().toDouble()
            sum += s * s; c++; i += 2
        }
        if (c == 0) return 0f
        return (sqrt(sum / c) / 32768.0 * 5.0).coerceIn(0.0, 1.0).toFloat() // amplified
    }

    // ---- Speaker (24 kHz PCM16 mono from Gemini) ----

    private fun startPlayback() {
        val rate = 24000
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                // Sessions may choose their own audio usage; media by default.
                .setUsage(cfg?.playUsage ?: AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(min * 2, 24000))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        try {
            // Call mode plays at full volume; otherwise the stored voice
            // volume applies.
            t.setVolume(if (cfg == null || !cfg.callMode) core.store.volume.value.coerceIn(0f, 1f) else 1f)
        } catch (_: Exception) {}
        t.play(); track = t
        playThread = Thread {
            // A later start() gives the session a new track, which ends this loop.
            while (running && track === t) {
                // Polling every 150 ms lets the thread notice that running has cleared and that
                // speech has ended.
                val chunk = try { playQueue.poll(150, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { null }
                if (chunk != null) {
                    // The first chunk after silence switches the state to Speaking.
                    if (!speaking) { speaking = true; post { cb.onState(VState.Speaking) } }
                    val level = rms(chunk, chunk.size)
                    post { cb.onLevel(level) }
                    try { t.write(chunk, 0, chunk.size) } catch (_: Exception) {}
                } else if (speaking && System.currentTimeMillis() > playbackEnd) {
                    speaking = false
                    post { cb.onLevel(0f); cb.onState(VState.Listening) }
                }
            }
        }.also { it.start() }
    }

    /** Queues decoded 24 kHz PCM audio and extends the expected playback end
     *  time, which the mic uses to tell when the assistant is talking. Never
     *  called in standby (audio is suppressed). */
    private fun enqueueAudio(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        // Two bytes make one sample at 24 kHz, so 9600 bytes are 4800 samples, or 200 ms.
        val durationMs = (pcm.size / 2) * 1000L / 24000L
        // If earlier audio has already finished, the end time is counted from now. Otherwise the
        // new audio extends the existing end time.
        playbackEnd = maxOf(playbackEnd, System.currentTimeMillis()) + durationMs
        playQueue.offer(pcm)
    }

    private fun stopPlayback() {
        // Queued audio is discarded, and playThread exits on its own because running is already
        // false.
        playQueue.clear()
        playThread = null
        val t = track; track = null
        if (t != null) {
            // The track is paused, flushed, stopped and released, with each failure ignored.
            try { t.pause(); t.flush(); t.stop() } catch (_: Exception) {}
            try { t.release() } catch (_: Exception) {}
        }
    }
}
