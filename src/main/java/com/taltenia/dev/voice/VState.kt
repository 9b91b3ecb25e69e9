package com.taltenia.dev.voice

/** Where a voice session stands; the orb and the dock draw it. */
enum class VState { Idle, Listening, Thinking, Speaking }
