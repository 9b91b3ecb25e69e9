/*
 * Wraps the Android TextToSpeech engine, with an optional GeminiTts tried first, and exposes
 * ready, status and healthy as Compose state for the UI. The engine is created at construction.
 * onInit sets ready and attaches a progress listener that routes every finish or error to fire().
 * configure only applies locale and voice once ready is true, though pitch, rate and volume are
 * stored before that. speak cleans the text and sends it to Gemini or speakSystem, which parks the
 * caller's callback in onDone for fire() to post once on the main thread.
 */
package com.taltenia.dev.voice

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * DEV Bhai ki awaaz — phone ke TextToSpeech engine (aur agar mile to Gemini) se bolta hai.
 *
 * Hum check karte hain ki locale/voice actually available bhi hai ya nahi, aur user ko
 * saaf bata dete hain agar woh awaaz phone me download nahi hai.
 */
class DevTts(context: Context, private val gemini: GeminiTts? = null) : TextToSpeech.OnInitListener {

    /**
     * fire() posts through this handler so the caller's callback runs on the main looper, whatever
     * thread the engine reports from.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Passed to every Gemini request; the phone engine ignores it.
     */
    var geminiVoice: String = ""

    var ready by mutableStateOf(false); private set
    var status by mutableStateOf("Voice engine start ho raha hai…"); private set
    var healthy by mutableStateOf(true); private set

    private var tts: TextToSpeech? = TextToSpeech(context.applicationContext, this)

    override fun onInit(status: Int) {
        val ok = status == TextToSpeech.SUCCESS
        if (ok) {
            // Done and both error variants all call fire(), so the caller is released whether the
            // utterance finished or failed.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) { fire(id) }
                @Deprecated("Deprecated in Java") override fun onError(id: String?) { fire(id) }
                override fun onError(id: String?, code: Int) { fire(id) }
            })
            this.status = "Voice engine ready"
            healthy = true
        } else {
            this.status =
                "Voice engine start nahi hua. Phone me 'Google Text-to-speech' install / enable karo."
            healthy = false
        }
        ready = ok
    }

    /**
     * Taking and clearing onDone before posting means a second event for the same utterance finds
     * null and runs nothing. An event for an earlier utterance than the one [onDone] waits for is
     * ignored.
     */
    @Synchronized private fun fire(id: String?) {
        if (id != doneId) return
        val cb = onDone; onDone = null
        main.post { cb?.invoke() }
    }

    private var onDone: (() -> Unit)? = null
    /** The utterance id that onDone waits for. */
    private var doneId: String? = null
    private var pitch: Float = 1.0f
    private var rate: Float = 1.0f
    private var volume: Float = 1.0f
    private var selectedVoice: Voice? = null

    /**
     * Language + awaaz theek karo; pasandida locale na mile to fallback locale aur
     * uski sabse achhi installed awaaz chuno.
     */
    fun configure(tag: String, pitch: Float, rate: Float, volume: Float, voiceName: String) {
        this.pitch = pitch; this.rate = rate; this.volume = volume
        val engine = tts ?: return
        // Before init this only stores pitch, rate and volume, so callers must call it again after
        // ready turns true.
        if (!ready) return

        val desired = if (tag == "auto" || tag.isBlank()) Locale.getDefault() else Locale.forLanguageTag(tag)
        var locale = desired
        // Zero or above means the language is usable; negative codes such as missing data or not
        // supported send it to the fallback list.
        val loaded = engine.isLanguageAvailable(locale) >= 0

        if (!loaded) {
            // Pasandida locale phone me download nahi — fallback dhoondo, taaki kam
            // se kam awaaz to aaye; aur saaf bolo.
            val fallback = listOf(Locale("hi", "IN"), Locale("en", "IN"), Locale.US)
                .firstOrNull { engine.isLanguageAvailable(it) >= 0 }
            locale = fallback ?: Locale.getDefault()
            status = "${desired.displayName} ki voice phone me nahi hai, ${locale.displayName} " +
                "use ho rahi hai. Settings > Voice data se download karo."
            // Stays true if one of the three fallbacks exists; it turns false only when the device
            // default is used blindly.
            healthy = fallback != null
        } else {
            status = "Voice ready: ${locale.displayName}"
            healthy = true
        }

        engine.language = locale
        // Awaaz (voice) chuno — network awaaz se pehle offline, taaki baje zaroor.
        val all = (engine.voices ?: emptySet()).toList()
        // An exact voiceName match wins even if not installed. Otherwise false sorts first, so
        // same country beats offline, which beats quality. Example for en-IN: an en-IN network
        // voice of quality 400 beats an en-US offline voice of 500.
        selectedVoice = (if (voiceName.isNotBlank()) all.firstOrNull { it.name == voiceName } else null)
            ?: all.filter { it.locale.language == locale.language }
                .filterNot { it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) == true }
                .sortedWith(
                    compareBy({ it.locale.country != locale.country }, { it.isNetworkConnectionRequired }, { -it.quality }),
                )
                .firstOrNull()
            ?: engine.defaultVoice
    }

    /** Pasandida locale ki language wali awaazein, naam se sorted (picker ke liye). */
    fun voicesFor(tag: String): List<Voice> {
        val engine = tts ?: return emptyList()
        if (!ready) return emptyList()
        val locale = if (tag == "auto" || tag.isBlank()) Locale.getDefault() else Locale.forLanguageTag(tag)
        // Unlike configure, this keeps not-installed voices and skips the availability check.
        return engine.voices?.toList().orEmpty()
            .filter { it.locale.language == locale.language }
            .sortedBy { it.name }
    }

    fun speak(text: String, done: (() -> Unit)? = null) {
        // Strips markdown marks, emoji and other symbols, and unassigned code points, then
        // collapses whitespace.
        val clean = text.replace(Regex("[*_`#>~|]"), " ")
            .replace(Regex("[\\p{So}\\p{Cn}]"), " ")
            .replace(Regex("\\s+"), " ").trim()

        // Gemini awaaz — agar chalu hai to wohi; fail ho to phone ki awaaz
        val g = gemini
        // The system engine is stopped first so the two voices don't overlap. The trailing lambda
        // runs on Gemini failure and resends the raw text, which speakSystem cleans again.
        if (g != null && clean.isNotBlank() && g.enabled()) {
            tts?.stop()
            g.speak(clean.take(1200), geminiVoice, done) {
                status = "Gemini voice nahi chali (${g.lastError}). Phone ki awaaz use ho rahi hai."
                speakSystem(text, done)
            }
            return
        }
        speakSystem(text, done)
    }

    private fun speakSystem(text: String, done: (() -> Unit)?) {
        val engine = tts
        val clean = text.replace(Regex("[*_`#>~|]"), " ")
            .replace(Regex("[\\p{So}\\p{Cn}]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        // Here done runs at once, not posted, so the caller's flow still moves on.
        if (!ready || engine == null) {
            status = "Voice engine ready nahi hai. Google Text-to-speech install / enable karo."
            healthy = false
            done?.invoke()
            return
        }

        if (clean.isBlank()) {
            done?.invoke()
            return
        }

        // It must be stored before speak, since the listener may fire soon after, together with
        // the id that this utterance's events carry.
        val id = "dev_${System.nanoTime()}"
        synchronized(this) { onDone = done; doneId = id }

        engine.setSpeechRate(rate.coerceIn(0.3f, 3.0f))
        engine.setPitch(pitch.coerceIn(0.5f, 2.0f))
        selectedVoice?.let {
            try {
                // A rejected voice is ignored, and speech goes on with the engine's current voice.
                engine.setVoice(it)
            } catch (_: Exception) {
            }
        }

        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume.coerceIn(0f, 1f))
        }

        // QUEUE_FLUSH cuts off anything playing. The nanoTime id makes each utterance id distinct,
        // and the text is capped at 3500 characters.
        val rc = engine.speak(
            clean.take(3500),
            TextToSpeech.QUEUE_FLUSH,
            params,
            id,
        )

        // On ERROR no listener event follows, so fire() releases the callback directly.
        if (rc == TextToSpeech.ERROR) {
            status = "Bolne me error aaya. Voice settings check karo."
            healthy = false
            fire(id)
        }
    }

    fun stop() { onDone = null; gemini?.stop(); tts?.stop() }
    /**
     * With tts null, later speak calls report the engine as not ready and invoke done immediately.
     */
    fun shutdown() { onDone = null; gemini?.stop(); tts?.stop(); tts?.shutdown(); tts = null }
}
