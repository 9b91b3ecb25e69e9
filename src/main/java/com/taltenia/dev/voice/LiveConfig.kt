/*
 * Per-session settings for GeminiLive. Every field is optional: a null field keeps GeminiLive's
 * built-in behaviour (the assistant's own system text, the built-in tools, the voice-communication
 * mic, media playback and chat-history transcripts).
 */
package com.taltenia.dev.voice

import org.json.JSONArray

/** How one Live session differs from the normal assistant (e.g. the call assistant). */
class LiveConfig(
    /** System instruction in place of AiClient.liveSystem. */
    val system: String? = null,
    /** Extra function declarations, appended to (or, with [onlyExtra], in place of) the built-ins. */
    val extraTools: JSONArray? = null,
    val onlyExtra: Boolean = false,
    /** Runs on the main thread for every tool call; null = let ActionExecutor handle it. */
    val toolHandler: ((name: String, args: Map<String, String>) -> String?)? = null,
    /** MediaRecorder.AudioSource for the mic. */
    val micSource: Int? = null,
    /** AudioAttributes usage for the reply audio. */
    val playUsage: Int? = null,
    /** Call mode: reply audio always at full volume. */
    val callMode: Boolean = false,
    /** Text turn sent as soon as the session is set up, so the assistant speaks first. */
    val opening: String? = null,
    /** Receives each finished exchange as ("caller" | "assistant", text) instead of the chat. */
    val onTranscript: ((role: String, text: String) -> Unit)? = null,
)
