package com.taltenia.dev.data

/** Indian naam wali awaaz. name = display, voice = asli awaaz ka naam. */
data class IndianVoice(val name: String, val voice: String, val trait: String, val female: Boolean)
