/*
 * Sends a prompt plus media bytes to Gemini's generateContent endpoint and returns the joined text
 * reply in AiClient.StudioOut, with any error in its last field. It reads the key and preferred
 * model from DevStore and tries models from AiClient.geminiModels in order, stopping at the first
 * non-blank answer. Work runs on Dispatchers.IO so the HTTP calls stay off the caller's thread.
 */
package com.taltenia.dev.ai

import com.taltenia.dev.data.DevStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// prompt + media Gemini ko — samajh kar text jawab
suspend fun studioUnderstand(store: DevStore, prompt: String, bytes: ByteArray, mime: String): AiClient.StudioOut = withContext(Dispatchers.IO) {
    val key = store.geminiKey.value.trim()
    if (key.isEmpty()) return@withContext AiClient.StudioOut(null, "", "", "Gemini key chahiye (Settings > Connections)")
    var lastErr = ""
    // take(3) caps attempts at three models, and an empty or failed reply moves on to the next
    // one.
    for (model in AiClient.geminiModels(key, store.geminiModel.value).take(3)) {
        try {
            val body = JSONObject().put("contents", JSONArray().put(
                JSONObject().put("parts", AiClient.mediaParts(prompt, bytes, mime))))
            val res = AiClient.http("POST",
                "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent",
                mapOf("x-goog-api-key" to key, "Content-Type" to "application/json"), body.toString(), 100000)
            val parts = JSONObject(res).optJSONArray("candidates")?.optJSONObject(0)
                ?.optJSONObject("content")?.optJSONArray("parts")
            val sb = StringBuilder()
            // Text from every part is joined, and parts without text add nothing because optString
            // returns an empty string.
            if (parts != null) for (i in 0 until parts.length()) sb.append(parts.getJSONObject(i).optString("text"))
            if (sb.isNotBlank()) return@withContext AiClient.StudioOut(null, "", sb.toString().trim(), "")
            lastErr = "Jawab khali aaya"
        } catch (e: Exception) {
            lastErr = e.message ?: "error"
            // Auth errors (401, 403) and rate limits (429) end all retries, since every model
            // would use the same key. This check relies on the exception message containing "HTTP
            // nnn".
            if (lastErr.contains("HTTP 401") || lastErr.contains("HTTP 403") || lastErr.contains("HTTP 429")) break
        }
    }
    // This line is reached only when no model gave text, and lastErr holds the most recent
    // failure.
    AiClient.StudioOut(null, "", "", lastErr.ifEmpty { "Samajh nahi paya" })
}
