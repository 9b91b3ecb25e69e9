package com.taltenia.dev.data

/** One chat message. */
data class ChatMsg(val role: String, val text: String, val time: Long = System.currentTimeMillis())
