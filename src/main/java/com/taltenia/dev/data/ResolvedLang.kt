/*
 * Immutable value grouping a prompt name, stt and tts tags, and a label.
 */
package com.taltenia.dev.data

data class ResolvedLang(val promptName: String, val sttTag: String, val ttsTag: String, val label: String)
