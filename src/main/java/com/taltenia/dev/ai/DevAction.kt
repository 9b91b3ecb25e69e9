/*
 * Turns a JSON object into an action holding the lower-cased type and every other key as a string
 * parameter. p() reads one parameter trimmed, or an empty string when it is absent.
 */
package com.taltenia.dev.ai

import org.json.JSONObject
import java.util.HashMap

// JSON se bana action: type + baaki fields params mein
data class DevAction(val type: String, val params: Map<String, String>) {
    fun p(key: String): String = params[key]?.trim() ?: ""
    companion object {
        fun from(o: JSONObject): DevAction? {
            val type = o.optString("type").trim().lowercase()
            // A blank, "none" or "null" type means no action, so the caller gets null.
            if (type.isEmpty() || type == "none" || type == "null") return null
            val p = HashMap<String, String>()
            for (k in o.keys()) if (k != "type") p[k] = o.optString(k)
            return DevAction(type, p)
        }
    }
}
