package com.taltenia.dev.data

/** A saved conversation (session). */
data class ChatSession(val id: Long, val title: String, val messages: List<ChatMsg>)
