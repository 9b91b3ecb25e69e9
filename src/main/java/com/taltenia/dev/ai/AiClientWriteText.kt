/*
 * Gets a plain text completion for one user request under a system prompt. It tries every
 * configured Groq key first, then up to two Gemini models, and returns the text with an empty
 * error, or null with the last error message.
 */
package com.taltenia.dev.ai

import com.taltenia.dev.data.ChatMsg
import com.taltenia.dev.data.DevStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── AI CALL (text only) ─────────────────────────────────────────────────────

// Plain text: Groq first, Gemini backup.
suspend fun writeText(request: String, store: DevStore, system: String): Pair<String?, String> = withContext(Dispatchers.IO) {
    val msgs = listOf(ChatMsg("user", request, 0L))
    var lastErr = ""
    // Keys may be separated by commas, newlines or spaces, and blanks are dropped, so "a, b\n"
    // yields two keys.
    val groqKeys = store.groqKeys.value.split(",", "\n", " ").map { it.trim() }.filter { it.isNotEmpty() }
    val gemKey = store.geminiKey.value.trim()
    for (k in groqKeys) {
        try { return@withContext AiClient.callGroq(k, store.groqModel.value, system, msgs, false, 6000, 80000) to "" }
        catch (e: Exception) { lastErr = "Groq: ${e.message}" }
    }
    if (gemKey.isNotEmpty()) {
        for (m in AiClient.geminiModels(gemKey, store.geminiModel.value).take(2)) {
            try { return@withContext AiClient.callGemini(gemKey, m, system, msgs, false, 80000) to "" }
            catch (e: Exception) { lastErr = "Gemini: ${e.message}" }
        }
    }
    // lastErr stays empty only when no call was attempted at all, which is why the missing-key
    // message is shown then.
    null to lastErr.ifEmpty { "Key nahi mili (Settings > Connections)" }
}
