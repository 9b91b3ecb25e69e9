package com.taltenia.dev.data

// A Gemini TTS voice with its trait and gender.
data class GVoice(val name: String, val trait: String, val female: Boolean)
