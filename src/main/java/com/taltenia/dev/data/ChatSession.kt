package com.taltenia.dev.data

/** A saved conversation (session). */
data class ChatSession(val id: Long, val title: String, val messages: List<ChatMsg>) {
    val updatedAt: Long get() = messages.lastOrNull()?.time ?: id
}
