/*
 * Checks a Groq key with a bearer-authorized models listing. ApiException messages become the
 * failure reason, and other exceptions are reported as network errors.
 */
package com.taltenia.dev.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Groq = model list call
suspend fun testGroq(key: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        AiClient.http("GET", "https://api.groq.com/openai/v1/models",
            mapOf("Authorization" to "Bearer ${key.trim()}"), null)
        true to "Key valid hai"
    } catch (e: ApiException) { false to (e.message ?: "Key kaam nahi kar rahi") }
    catch (e: Exception) { false to "Network error: ${e.message}" }
}
