/*
 * Keeps saved chat sessions in chats.json and one open conversation in memory, both as Compose
 * state lists. Each add saves the current messages under currentId, replacing the session with
 * that id in place or inserting it at the front, then rewrites the whole file. newChat and open
 * only switch currentId and the message list; nothing is saved until the next add. delete and
 * clearAll rewrite the file at once.
 */
package com.taltenia.dev.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persists chat sessions to chats.json and tracks the current conversation. */
class ChatStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, "chats.json")

    /** Saved conversations, newest first. */
    val sessions = mutableStateListOf<ChatSession>()

    /** The current conversation. */
    val current = mutableStateListOf<ChatMsg>()
    /**
     * Time-based id; a session with this id exists only after the first add.
     */
    private var currentId = System.currentTimeMillis()

    init {
        load()
    }

    /** Add to the current conversation and save it as a chat. */
    fun add(role: String, text: String) {
        current.add(ChatMsg(role, text))
        persist()
    }

    /** Start a brand-new conversation (the old one stays in sessions). */
    fun newChat() {
        currentId = System.currentTimeMillis()
        current.clear()
    }

    /** Open a saved conversation as the current one. */
    fun open(id: Long) {
        val s = sessions.find { it.id == id } ?: return
        currentId = s.id
        current.clear()
        current.addAll(s.messages)
    }

    /** Delete one saved conversation. If it's the open one, the current conversation clears too. */
    fun delete(id: Long) {
        sessions.removeAll { it.id == id }
        if (id == currentId) {            // the open chat was deleted -> start fresh
            current.clear()
            currentId = System.currentTimeMillis()
        }
        write()
    }

    /** Delete all saved conversations. */
    fun clearAll() {
        sessions.clear()
        current.clear()
        currentId = System.currentTimeMillis()
        write()
    }

    private fun persist() {
        // An empty conversation is never stored, so calling newChat without adding leaves no empty
        // session behind.
        if (current.isEmpty()) return
        // For example, a first user message of "Hi\nthere" gives the title "Hi there", cut to 42
        // characters; with no user message the title is "New chat".
        val title = current.firstOrNull { it.role == "user" }?.text
            ?.replace("\n", " ")?.take(42) ?: "New chat"
        val s = ChatSession(currentId, title, current.toList())
        val i = sessions.indexOfFirst { it.id == currentId }
        if (i >= 0) sessions[i] = s else sessions.add(0, s)
        write()
    }

    private fun write() {
        try {
            val arr = JSONArray()
            for (s in sessions) {
                val msgs = JSONArray()
                for (m in s.messages)
                    msgs.put(JSONObject().put("role", m.role).put("text", m.text).put("time", m.time))
                arr.put(JSONObject().put("id", s.id).put("title", s.title).put("messages", msgs))
            }
            file.writeText(arr.toString())
        } catch (_: Exception) {
        }
    }

    private fun load() {
        try {
            if (!file.exists()) return
            val arr = JSONArray(file.readText())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val ms = o.getJSONArray("messages")
                val lst = ArrayList<ChatMsg>()
                for (j in 0 until ms.length()) {
                    val m = ms.getJSONObject(j)
                    // optLong gives 0 when "time" is missing.
                    lst.add(ChatMsg(m.getString("role"), m.getString("text"), m.optLong("time")))
                }
                sessions.add(ChatSession(o.getLong("id"), o.optString("title", "Chat"), lst))
            }
        } catch (_: Exception) {
            // Any parse error discards every session, including ones already read, so a bad file
            // yields an empty history.
            sessions.clear()
        }
    }
}
