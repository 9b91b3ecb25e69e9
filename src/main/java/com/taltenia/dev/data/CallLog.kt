/*
 * Keeps up to 200 call entries in a Compose state list, loaded from calls.json at construction and
 * rewritten in full after every add, remove or clear. New entries go to the front, so the oldest
 * are dropped from the end.
 */
package com.taltenia.dev.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import org.json.JSONArray

/** Call history, persisted to calls.json (newest first, capped). */
class CallLog(ctx: Context) {
    private val file = File(ctx.filesDir, "calls.json")
    val entries = mutableStateListOf<CallEntry>()

    init {
        try {
            if (file.exists()) {
                val a = JSONArray(file.readText())
                for (i in 0 until a.length()) entries.add(CallEntry.from(a.getJSONObject(i)))
            }
        } catch (_: Exception) {}
    }

    fun add(e: CallEntry) {
        entries.add(0, e)
        while (entries.size > 200) entries.removeAt(entries.size - 1)
        save()
    }

    fun remove(e: CallEntry) {
        entries.remove(e); save()
    }

    fun clear() {
        entries.clear(); save()
    }

    @Synchronized
    fun save() {
        try {
            val a = JSONArray()
            for (e in entries) a.put(e.toJson())
            file.writeText(a.toString())
        } catch (_: Exception) {}
    }
}
