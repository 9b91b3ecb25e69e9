/*
 * Call log record whose status fields and turn list are Compose state, so screens update as they
 * change. toJson writes short keys and from reads the same keys back, with turns stored as an
 * array of role, text and timestamp objects.
 */
package com.taltenia.dev.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONArray
import org.json.JSONObject

// ---------- Data ----------
class CallEntry(
    val id: Long,
    var number: String,
    var name: String,
    val incoming: Boolean,
    val time: Long
) {
    var handledBy by mutableStateOf("pending")
    var verdict by mutableStateOf("")
    var summary by mutableStateOf("")
    val turns: SnapshotStateList<CallTurn> = mutableStateListOf()

    /**
     * Falls back from name to number to a fixed label. For example, a blank name with number
     * "12345" shows "12345".
     */
    fun title(): String = when {
        name.isNotBlank() -> name
        number.isNotBlank() -> number
        else -> "Unknown number"
    }

    fun toJson(): JSONObject {
        val t = JSONArray()
        turns.forEach { t.put(JSONObject().put("r", it.role).put("t", it.text).put("ts", it.time)) }
        return JSONObject()
            .put("id", id).put("n", number).put("nm", name).put("in", incoming).put("ts", time)
            .put("by", handledBy).put("v", verdict).put("s", summary).put("turns", t)
    }

    companion object {
        /**
         * Missing keys get defaults: incoming true, handledBy "pending", 0 for ids and times, and
         * an empty string for text fields.
         */
        fun from(o: JSONObject): CallEntry {
            val e = CallEntry(
                o.optLong("id"), o.optString("n"), o.optString("nm"),
                o.optBoolean("in", true), o.optLong("ts")
            )
            e.handledBy = o.optString("by", "pending")
            e.verdict = o.optString("v")
            e.summary = o.optString("s")
            val a = o.optJSONArray("turns")
            // An absent turns array leaves the list empty; getJSONObject throws if an element is
            // not an object.
            if (a != null) for (i in 0 until a.length()) {
                val x = a.getJSONObject(i)
                e.turns.add(CallTurn(x.optString("r"), x.optString("t"), x.optLong("ts")))
            }
            return e
        }
    }
}
