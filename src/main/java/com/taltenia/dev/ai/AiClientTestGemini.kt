/*
 * Checks a Gemini key with one light authenticated GET that lists a single model, and returns true
 * with a success message or false with a reason. ApiException messages pass through, and any other
 * exception is reported as a network error.
 */
package com.taltenia.dev.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// API key test — 1 light call. true + message = kaam kar rahi hai ya error reason.
// Gemini = authenticated model listing
suspend fun testGemini(key: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        AiClient.http("GET", "https://generativelanguage.googleapis.com/v1beta/models?pageSize=1",
            mapOf("x-goog-api-key" to key.trim()), null)
        true to "Key valid hai"
    } catch (e: ApiException) { false to (e.message ?: "Key kaam nahi kar rahi") }
    catch (e: Exception) { false to "Network error: ${e.message}" }
}
