/*
 * Asks an AI model to write a whole website as one HTML file from a user brief. It tries every
 * Groq key, then up to two Gemini models. The first response that AiClient.cleanHtml accepts is
 * returned with an empty error. Otherwise the HTML is null and the error is the last failure, or
 * NO_KEY.
 */
package com.taltenia.dev.ai

import com.taltenia.dev.data.ChatMsg
import com.taltenia.dev.data.DevStore

// ===================== Website builder → (html, error) =====================
class GenerateSiteInnerRunner(private val brief: String, private val store: DevStore) {
    suspend fun run(): Pair<String?, String?> {
        val system = """You are an expert front-end web designer. Build ONE complete, beautiful, modern, responsive website as a single self-contained HTML file with inline <style> and <script>. Mobile first, good typography, tasteful colours, real written content (no lorem ipsum), smooth hover/scroll effects. Use only inline CSS/JS (images may use CSS gradients, emoji or inline SVG; Google Fonts links are allowed). Output ONLY the raw HTML starting with <!DOCTYPE html>, no markdown fences, no explanation."""
        // The brief is the only message, so no chat history reaches the model.
        val msgs = listOf(ChatMsg("user", "Website brief: $brief", 0L))
        val groq = store.groqKeys.value.split(",", "\n", " ").map { it.trim() }.filter { it.isNotEmpty() }
        val gem = store.geminiKey.value.trim()
        var lastErr = ""
        for (k in groq) try {
            val t = AiClient.callGroq(k, store.groqModel.value, system, msgs, false, 6500, 90_000)
            // A non-null cleanHtml result returns at once; a null one records the failure, and the
            // loop tries the next key.
            AiClient.cleanHtml(t)?.let { return it to "" }; lastErr = "Groq ne HTML nahi diya"
        } catch (e: Exception) { lastErr = "Groq: ${e.message}" }
        // Only the first two Gemini models are tried here.
        if (gem.isNotEmpty()) for (m in AiClient.geminiModels(gem, store.geminiModel.value).take(2)) try {
            val t = AiClient.callGemini(gem, m, system, msgs, false, 90_000)
            AiClient.cleanHtml(t)?.let { return it to "" }; lastErr = "Gemini ne HTML nahi diya"
        } catch (e: Exception) { lastErr = "Gemini: ${e.message}" }
        // NO_KEY appears only when no attempt ran, because every failed attempt sets lastErr.
        return null to lastErr.ifEmpty { "NO_KEY" }
    }
}
