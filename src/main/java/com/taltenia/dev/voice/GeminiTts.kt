/*
 * Speaks text with a Gemini TTS voice: the text goes to the generateContent endpoint of a TTS
 * model with an AUDIO response, and the returned 24 kHz PCM16 mono is played through an
 * AudioTrack on a worker thread. The model is store.geminiTtsModel, or for "auto" the first
 * working one of AiClient.ttsModels. Every speak or stop bumps a generation counter, so an older
 * request that finishes late neither plays nor calls back. renderAll renders a long script chunk
 * by chunk into one PCM buffer for voice-overs.
 */
package com.taltenia.dev.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.taltenia.dev.ai.AiClient
import com.taltenia.dev.data.DevStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Gemini ki natural awaaz (Voice studio me "Gemini voice" chuna ho tab). */
class GeminiTts(private val store: DevStore) {

    /** Reason of the last failure, shown by DevTts when it falls back to the phone voice. */
    @Volatile var lastError: String = ""; private set

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var gen = 0
    @Volatile private var track: AudioTrack? = null
    /** "auto" model list for one key, fetched once. */
    @Volatile private var auto: Pair<String, List<String>>? = null

    fun enabled(): Boolean = store.voiceEngine.value == "gemini" && store.geminiKey.value.isNotBlank()

    /**
     * Speak [text] in [voice]; [done] runs on the main thread after playback, [onFail] instead when
     * no audio came back. A later speak or stop cancels both.
     */
    fun speak(text: String, voice: String, done: (() -> Unit)?, onFail: () -> Unit) {
        val my = ++gen
        halt()
        Thread {
            val pcm = try { synth(text, voice) } catch (e: Exception) { lastError = e.message ?: "error"; null }
            if (my != gen) return@Thread
            if (pcm == null) { main.post { if (my == gen) onFail() }; return@Thread }
            play(pcm, my)
            main.post { if (my == gen) done?.invoke() }
        }.start()
    }

    fun stop() { gen++; halt() }

    /**
     * Voice-over: the script is cut at sentence ends into pieces of at most ~900 characters, each
     * rendered in turn (onProgress(k, n) before piece k of n), and the PCM joined. Throws with the
     * reason if a piece fails.
     */
    suspend fun renderAll(text: String, voice: String, onProgress: (Int, Int) -> Unit): ByteArray =
        withContext(Dispatchers.IO) {
            val parts = chunks(text)
            val out = ByteArrayOutputStream()
            parts.forEachIndexed { i, p ->
                onProgress(i + 1, parts.size)
                out.write(synth(p, voice) ?: throw Exception(lastError))
            }
            out.toByteArray()
        }

    private fun chunks(text: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (s in text.trim().split(Regex("(?<=[.!?।\\n])\\s+"))) {
            if (cur.isNotEmpty() && cur.length + s.length > 900) { out.add(cur.toString()); cur.setLength(0) }
            if (cur.isNotEmpty()) cur.append(' ')
            cur.append(s)
        }
        if (cur.isNotBlank()) out.add(cur.toString())
        return out
    }

    /** PCM for [text], trying up to three models; null with [lastError] set when none gave audio. */
    private fun synth(text: String, voice: String): ByteArray? {
        val key = store.geminiKey.value.trim()
        if (key.isEmpty()) { lastError = "Gemini key nahi hai"; return null }
        val chosen = store.geminiTtsModel.value
        val models = if (chosen.isNotBlank() && chosen != "auto") listOf(chosen) else {
            auto?.takeIf { it.first == key }?.second
                ?: AiClient.ttsModels(key).also { auto = key to it }
        }
        if (models.isEmpty()) { lastError = "Gemini TTS model nahi mila"; return null }
        val speech = if (voice.isBlank()) null else JSONObject().put("voiceConfig",
            JSONObject().put("prebuiltVoiceConfig", JSONObject().put("voiceName", voice)))
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("parts",
                JSONArray().put(JSONObject().put("text", text)))))
            .put("generationConfig", JSONObject()
                .put("responseModalities", JSONArray().put("AUDIO"))
                .apply { if (speech != null) put("speechConfig", speech) })
            .toString()
        for (model in models.take(3)) {
            try {
                val raw = AiClient.http("POST",
                    "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent",
                    mapOf("x-goog-api-key" to key, "Content-Type" to "application/json"), body, 60_000)
                val parts = JSONObject(raw).optJSONArray("candidates")?.optJSONObject(0)
                    ?.optJSONObject("content")?.optJSONArray("parts")
                if (parts != null) for (i in 0 until parts.length()) {
                    val data = parts.optJSONObject(i)?.optJSONObject("inlineData")?.optString("data").orEmpty()
                    if (data.isNotEmpty()) return Base64.decode(data, Base64.DEFAULT)
                }
                lastError = "$model ne audio nahi diya"
            } catch (e: Exception) {
                lastError = e.message ?: "error"
                // A bad key fails the same way on every model.
                if (lastError.contains("HTTP 401") || lastError.contains("HTTP 403")) break
            }
        }
        return null
    }

    /** Plays 24 kHz PCM16 mono and returns once it has been heard (or a newer request took over). */
    private fun play(pcm: ByteArray, my: Int) {
        val rate = 24000
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(min * 2, 24000))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        try {
            t.setVolume(store.volume.value.coerceIn(0f, 1f))
            track = t
            t.play()
            var off = 0
            while (off < pcm.size && my == gen) {
                val n = t.write(pcm, off, minOf(8192, pcm.size - off))
                if (n <= 0) break
                off += n
            }
            // write() returns once the data is queued; wait for the tail to be played.
            val frames = pcm.size / 2
            val deadline = System.currentTimeMillis() + frames * 1000L / rate + 1000
            while (my == gen && t.playbackHeadPosition < frames && System.currentTimeMillis() < deadline) {
                Thread.sleep(30)
            }
        } catch (_: Exception) {
        } finally {
            if (track === t) track = null
            try { t.stop() } catch (_: Exception) {}
            t.release()
        }
    }

    /** Silence whatever is playing; its thread then releases the track. */
    private fun halt() {
        val t = track ?: return
        try { t.pause(); t.flush() } catch (_: Exception) {}
    }
}
