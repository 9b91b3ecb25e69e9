package com.taltenia.dev.data

/** A response style: `prompt` is the style instruction; `voiceSentences` is the
 *  sentence count tied to the style for spoken replies. */
data class ResponseStyle(
    val id: String,
    val emoji: String,
    val name: String,
    val desc: String,
    val prompt: String,
    val voiceSentences: Int,
)
