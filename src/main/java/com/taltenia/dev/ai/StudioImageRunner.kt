/*
 * Generates or edits an image by sending a prompt and an optional input image to up to three
 * Gemini image models, and returns the first image found. Each request asks for both text and
 * image output. The reply's parts are scanned so that any text comes back alongside the decoded
 * image bytes. Without a Gemini key it returns an error at once, and an auth or quota failure
 * stops it from trying further models.
 */
package com.taltenia.dev.ai

import android.util.Base64
import com.taltenia.dev.data.DevStore
import org.json.JSONArray
import org.json.JSONObject

// ===================== Image Studio (Gemini image models) =====================
class StudioImageRunner(
    private val store: DevStore,
    private val prompt: String,
    private val img: ByteArray?,
    private val mime: String,
) {
    suspend fun run(): AiClient.StudioOut {
        val key = store.geminiKey.value.trim()
        if (key.isEmpty()) return AiClient.StudioOut(null, "", "", "Gemini key chahiye (Settings > Connections)")
        var lastErr = ""
        for (model in AiClient.imageModels(key).take(3)) {
            try {
                val body = JSONObject()
                    .put("contents", JSONArray().put(JSONObject().put("parts", AiClient.mediaParts(prompt, img, mime))))
                    .put("generationConfig", JSONObject().put("responseModalities", JSONArray().put("TEXT").put("IMAGE")))
                val raw = AiClient.http("POST", "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent",
                    mapOf("x-goog-api-key" to key, "Content-Type" to "application/json"), body.toString(), 100_000)
                // A missing candidate, content or parts array leaves parts null, so the reply
                // counts as having no image.
                val parts = JSONObject(raw).optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
                var bytes: ByteArray? = null; var m = "image/png"; var text = ""
                if (parts != null) for (i in 0 until parts.length()) {
                    val p = parts.getJSONObject(i)
                    if (p.has("text")) text += p.optString("text")
                    // Both camelCase and snake_case field names are accepted for the inline image
                    // data.
                    val inl = p.optJSONObject("inlineData") ?: p.optJSONObject("inline_data")
                    // If several parts carry image data, the last one wins, and its MIME type
                    // defaults to image/png; for example, two image parts keep only the second.
                    if (inl != null && inl.optString("data").isNotEmpty()) {
                        bytes = Base64.decode(inl.optString("data"), Base64.DEFAULT)
                        m = inl.optString("mimeType", inl.optString("mime_type", "image/png"))
                    }
                }
                if (bytes != null) return AiClient.StudioOut(bytes, m, text.trim(), "")
                // With no image, any model text becomes the error, capped at 200 characters.
                lastErr = if (text.isNotBlank()) text.trim().take(200) else "Model ne image nahi di (safety ya prompt)"
            } catch (e: Exception) {
                // The status check below relies on the exception message containing text such as
                // "HTTP 401".
                lastErr = e.message ?: "error"
                // auth / quota error: stop trying models
                if (lastErr.contains("HTTP 401") || lastErr.contains("HTTP 403") || lastErr.contains("HTTP 429")) break
            }
        }
        // "Image nahi ban payi" is used only when no model was tried, for example when imageModels
        // returned an empty list.
        return AiClient.StudioOut(null, "", "", lastErr.ifEmpty { "Image nahi ban payi" })
    }
}
