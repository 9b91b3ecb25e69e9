/*
 * The reply languages that the assistant offers, and how a stored choice resolves to the name the
 * AI prompt uses and the speech tags for listening (STT) and speaking (TTS). "auto" is Hinglish;
 * "custom" takes the user's own language name and note, with Hindi speech tags.
 */
package com.taltenia.dev.data

object Languages {
    val all = listOf(
        Lang("auto", "Auto (Hinglish)", "Hinglish", "hi-IN", "hi-IN"),
        Lang("hi", "Hindi", "हिन्दी", "hi-IN", "hi-IN"),
        Lang("en", "English", "English", "en-IN", "en-IN"),
        Lang("bn", "Bengali", "বাংলা", "bn-IN", "bn-IN"),
        Lang("mr", "Marathi", "मराठी", "mr-IN", "mr-IN"),
        Lang("gu", "Gujarati", "ગુજરાતી", "gu-IN", "gu-IN"),
        Lang("pa", "Punjabi", "ਪੰਜਾਬੀ", "pa-IN", "pa-IN"),
        Lang("ta", "Tamil", "தமிழ்", "ta-IN", "ta-IN"),
        Lang("te", "Telugu", "తెలుగు", "te-IN", "te-IN"),
        Lang("kn", "Kannada", "ಕನ್ನಡ", "kn-IN", "kn-IN"),
        Lang("ml", "Malayalam", "മലയാളം", "ml-IN", "ml-IN"),
        Lang("ur", "Urdu", "اردو", "ur-IN", "ur-IN"),
    )

    fun resolve(id: String, custom: String, note: String): ResolvedLang {
        if (id == "custom" && custom.isNotBlank()) {
            val name = if (note.isNotBlank()) "$custom ($note)" else custom
            return ResolvedLang(name, "hi-IN", "hi-IN", custom)
        }
        val l = all.firstOrNull { it.key == id } ?: all[0]
        val prompt = if (l.key == "auto") "Hinglish (Hindi and English mixed, in Roman script)" else l.name
        return ResolvedLang(prompt, l.sttTag, l.ttsTag, l.name)
    }
}
