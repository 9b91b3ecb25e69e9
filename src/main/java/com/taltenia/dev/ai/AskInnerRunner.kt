/*
 * Sends recent chat turns to Groq, trying each configured key in turn, then falls back to Gemini
 * across a list of models. It returns the first parsed reply, or else an empty Result carrying an
 * error. The system prompt and the filtered history are built once and reused for every attempt.
 */
package com.taltenia.dev.ai

import com.taltenia.dev.data.ChatMsg
import com.taltenia.dev.data.DevStore
import java.io.IOException

class AskInnerRunner(private val store: DevStore, private val voiceMode: Boolean, private val history: List<ChatMsg>) {
    suspend fun run(): AiClient.Result {
        val system = AiClient.buildSystem(store, voiceMode)
        // Only user and assistant turns reach the model, capped at the last 16; for example, 20
        // eligible turns send turns 5 through 20.
        val msgs = history.filter { it.role == "user" || it.role == "assistant" }.takeLast(16)
        // Keys may be separated by commas, newlines or spaces; for example, "a, b\nc" yields [a,
        // b, c] once blanks are dropped.
        val groqKeys = store.groqKeys.value.split(",", "\n", " ").map { it.trim() }.filter { it.isNotEmpty() }
        val gemKey = store.geminiKey.value.trim()
        if (groqKeys.isEmpty() && gemKey.isEmpty())
            // NO_KEY is returned only when neither provider has a key.
            return AiClient.Result("", null, "NO_KEY")
        var lastErr = ""

        // 1) Groq, with key rotation.
        for (key in groqKeys) {
            try {
                val raw = AiClient.callGroq(key, store.groqModel.value, system, msgs)
                return AiClient.parse(raw)
            } catch (e: ApiException) { lastErr = "Groq: ${e.message}" }
            catch (e: IOException) { lastErr = "Network: ${e.message}" }
            catch (e: Exception) { lastErr = "Groq: ${e.message}" }
        }

        // 2) Gemini fallback with model rotation.
        if (gemKey.isNotEmpty()) {
            for (model in AiClient.geminiModels(gemKey, store.geminiModel.value)) {
                try {
                    val raw = AiClient.callGemini(gemKey, model, system, msgs)
                    return AiClient.parse(raw)
                } catch (e: ApiException) {
                    lastErr = "Gemini: ${e.message}"
                    // A 401, 403 or 429 ends the Gemini loop because every model uses the same
                    // single key; other API errors move on to the next model.
                    if (e.code == 401 || e.code == 403 || e.code == 429) break // auth / quota error: stop trying models
                } catch (e: IOException) { lastErr = "Network: ${e.message}"; break }
                catch (e: Exception) { lastErr = "Gemini: ${e.message}" }
            }
        }
        // lastErr holds only the most recent failure, so earlier errors are not reported.
        return AiClient.Result("", null, lastErr.ifEmpty { "Unknown error" })
    }
}
