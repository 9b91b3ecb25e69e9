/*
 * Keeps the app's settings in one private SharedPreferences file, each behind a holder built from
 * a key and a default, read through value and written through update. Plan checks parse the cached
 * expiry, feature list and clock offset strings on every call, so an unparsable value counts as 0.
 * planDaysLeft rounds up with +86399: 90,000 s left gives 2 days, exactly 86,400 gives 1, and any
 * time past expiry gives 0. Gender-dependent settings pair a male and a female field under an
 * isMale test. Two one-time fixes run while a DevStore is being constructed.
 */
package com.taltenia.dev.data

import android.content.Context
import android.content.SharedPreferences

// All settings stored locally on device. State is exposed via Compose state
// so Compose recomposes when values change. Pro features are gated by the
// server plan.
class DevStore(context: Context) {
    /**
     * applicationContext ties the preferences to the application rather than to the passed
     * Activity or Service.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("dev_settings", Context.MODE_PRIVATE)

    // Gemini / Groq API keys and server auth
    val geminiKey = StrPref(sp, "geminiKey", "")
    val groqKeys = StrPref(sp, "groqKeys", "")
    val geminiModel = StrPref(sp, "geminiModel", "auto")
    val groqModel = StrPref(sp, "groqModel", "llama-3.3-70b-versatile")
    val authServer = StrPref(sp, "authServer", "https://assistant.example/api.php")
    val authToken = StrPref(sp, "authToken", "")
    val authName = StrPref(sp, "authName", "")
    val authEmail = StrPref(sp, "authEmail", "")
    val authPhone = StrPref(sp, "authPhone", "")
    val authSkipped = BoolPref(sp, "authSkipped", false)
    // User profile
    val userName = StrPref(sp, "userName", "")
    val userGender = StrPref(sp, "userGender", "")
    // Incoming call assist
    val callAssist = BoolPref(sp, "callAssist", false)
    // auto-answer policy for known contacts and for unknown numbers
    val callKnown = StrPref(sp, "callKnown", "ask")
    // One-time migration: unknown callers default to "screen" on existing installs too.
    val callUnknown = StrPref(sp, "callUnknown", "screen").also {
        // While the callPolicyV2 flag is unset, the stored unknown-caller policy is overwritten
        // with screen, even one the user chose. The flag is then set, so later constructions keep
        // the user's choice.
        if (!sp.getBoolean("callPolicyV2", false)) { it.update("screen"); sp.edit().putBoolean("callPolicyV2", true).apply() }
    }
    val callSpeakerAfter = BoolPref(sp, "callSpeakerAfter", true)
    val callRoute = StrPref(sp, "callRoute", "media")
    val callAnnounce = BoolPref(sp, "callAnnounce", true)
    // Owner voice used when answering calls
    val ownerVoice = StrPref(sp, "ownerVoice", "")
    val ownerVoiceOn = BoolPref(sp, "ownerVoiceOn", true)
    // owner voice-gate strictness, and whether voice enrollment has already been offered
    val ownerStrict = StrPref(sp, "ownerStrict", "normal")
    val ownerVoiceAsked = BoolPref(sp, "ownerVoiceAsked", false)
    // Server auth: salted device fingerprint and region
    val devId = StrPref(sp, "devId", "")
    val regionCode = StrPref(sp, "regionCode", "IN")
    // One-time logout migration flag
    val loggedOutV156 = BoolPref(sp, "loggedOutV156", false)

    // Cached plan from the server
    val planName = StrPref(sp, "planName", "")
    val planFeat = StrPref(sp, "planFeat", "")     // csv of allowed feature keys
    val planExp = StrPref(sp, "planExp", "0")      // unix expiry seconds
    val planSkew = StrPref(sp, "planSkew", "0")    // server clock minus device clock, in seconds

    // Server-side "now" = device clock + stored clock offset.
    fun nowSec(): Long = System.currentTimeMillis() / 1000 +
        (planSkew.value.toLongOrNull() ?: 0L)

    /**
     * Compares the expiry with nowSec. With a device clock of 1,000,000 s and a skew of 30, now is
     * 1,000,030, so an expiry of 1,000,031 is active and 1,000,030 is not. A missing or unparsable
     * expiry reads as 0, so the plan is inactive.
     */
    fun planActive(): Boolean = (planExp.value.toLongOrNull() ?: 0L) > nowSec()

    /**
     * A feature key must equal one comma-separated entry exactly, because nothing is trimmed. With
     * a list of a,b the key b matches, but with a stored a, b it does not. A match still needs an
     * active plan.
     */
    fun allow(feature: String): Boolean =
        planActive() && planFeat.value.split(",").contains(feature)

    // Whole days left on the plan, rounded up, never negative
    fun planDaysLeft(): Int =
        (((planExp.value.toLongOrNull() ?: 0L) - nowSec() + 86399) / 86400).toInt().coerceAtLeast(0)

    // Assistant persona
    val gender = StrPref(sp, "gender", "female")
    // "Mayra" is migrated to the current default female name.
    val femaleName = StrPref(sp, "femaleName", "Ziya").also {
        // Runs on every construction and compares without regard to case. Only the legacy name is
        // rewritten to the current default, and any other name is left alone.
        if (it.value.equals("Mayra", ignoreCase = true)) it.update("Ziya")
    }
    val maleName = StrPref(sp, "maleName2", "Steve")
    val personality = StrPref(sp, "personality", "friendly")
    val customPersonality = StrPref(sp, "customPersonality", "")
    val responseStyle = StrPref(sp, "responseStyle", "balanced")
    val language = StrPref(sp, "language", "auto")
    val customLanguage = StrPref(sp, "customLanguage", "")
    val customLangNote = StrPref(sp, "customLangNote", "")
    private val voiceFemale = StrPref(sp, "voiceFemale", "")
    private val voiceMale = StrPref(sp, "voiceMale", "")
    val voiceEngine = StrPref(sp, "voiceEngine", "gemini")
    val geminiTtsModel = StrPref(sp, "geminiTtsModel", "auto")
    val liveMode = BoolPref(sp, "liveMode", true)
    val liveModel = StrPref(sp, "liveModel", "auto")
    val liveBargeIn = BoolPref(sp, "liveBargeIn", false)
    // Always-On mic (off by default)
    val alwaysOn = BoolPref(sp, "alwaysOn", false)
    // Edge Lighting (on by default)
    val edgeLight = BoolPref(sp, "edgeLight", true)
    // Screen Guardian
    val guardOn = BoolPref(sp, "guardOn", false)
    // Morning Briefing, from briefingHour
    val briefingOn = BoolPref(sp, "briefingOn", true)
    val briefingHour = StrPref(sp, "briefingHour", "7")
    val guardBlock = BoolPref(sp, "guardBlock", true)
    val guardSince = StrPref(sp, "guardSince", "0")
    // Accent + read-aloud
    val indianAccent = BoolPref(sp, "indianAccent", true)
    val gvFemale = StrPref(sp, "gvFemale", "Sulafat")
    val gvMale = StrPref(sp, "gvMale", "Algieba")
    // App theme + accent colour
    val appTheme = StrPref(sp, "appTheme3", "neural")
    val accent = StrPref(sp, "accent2", "")
    val orbStyle = StrPref(sp, "orbStyle2", "robo")

    /**
     * Only the exact value male counts as male. Any other stored gender selects the female side of
     * each GenderPick.
     */
    fun isMale(): Boolean = gender.value == "male"

    // Gender-aware picks (follow the gender setting)
    val assistantName = GenderPick(
        { isMale() },
        { maleName.value.ifBlank { "Steve" } },
        { femaleName.value.ifBlank { "Ziya" } },
        { maleName.update(it) },
        { femaleName.update(it) }
    )
    /**
     * Male and female voices are written to separate keys, so a voice set for one gender stays
     * stored when the gender changes.
     */
    val geminiVoice = GenderPick({ isMale() }, { gvMale.value }, { gvFemale.value }, { gvMale.update(it) }, { gvFemale.update(it) })
    /**
     * voiceMale and voiceFemale are private, so callers reach them only through this pick.
     */
    val voiceName = GenderPick({ isMale() }, { voiceMale.value }, { voiceFemale.value }, { voiceMale.update(it) }, { voiceFemale.update(it) })

    // Voice feel
    val speed = FloatPref(sp, "speed", 1.0f)   // speaking pace
    val volume = FloatPref(sp, "volume", 1.0f) // TTS volume
    // Behaviour
    val listenOnOpen = BoolPref(sp, "listenOnOpen", false)
    val wakeRequired = BoolPref(sp, "wakeRequired", false)

    // Lock-screen gate
    val lockGate = BoolPref(sp, "lockGate", true)

    // Custom wake phrase; blank = "hello <assistant name>"
    val wakePhrase = StrPref(sp, "wakePhrase2", "")
    /**
     * When the trimmed custom phrase is empty, the phrase is hello plus the lowercased assistant
     * name. That name already falls back to the default when its stored value is blank.
     */
    fun wakeEffective(): String = wakePhrase.value.trim().ifEmpty { "hello ${assistantName.value.lowercase()}" }

    val countryCode = StrPref(sp, "countryCode", "91")
    // Speak replies aloud
    val speakReplies = BoolPref(sp, "speakReplies", true)

    /**
     * Removes every key, the migration flags included, so the callPolicyV2 reset runs again on the
     * next construction.
     */
    fun clearAll() { sp.edit().clear().apply() }
}
