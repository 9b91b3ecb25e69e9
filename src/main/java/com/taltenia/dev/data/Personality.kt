package com.taltenia.dev.data

/** A personality; pitch and rate set the TTS tone. */
data class Personality(
    val id: String,
    val emoji: String,
    val name: String,
    val desc: String,
    val prompt: String,
    val pitch: Float,
    val rate: Float,
    val sample: String
)
