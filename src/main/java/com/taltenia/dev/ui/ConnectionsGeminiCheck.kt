/*
 * Suspend function object that checks the key held in gemini through AiClient.testGemini, then
 * writes the pass flag to gOk and a status line to gStatus.
 */
package com.taltenia.dev.ui

import androidx.compose.runtime.MutableState
import com.taltenia.dev.ai.AiClient
import kotlinx.coroutines.CoroutineScope

class ConnectionsGeminiCheck(
    private val gemini: MutableState<String>,
    private val gOk: MutableState<Boolean?>,
    private val gStatus: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val r = AiClient.testGemini(gemini.value)
        gOk.value = r.first
        // Failure text from r.second is cut to 60 characters.
        gStatus.value = if (r.first) "Verified" else "Not working: ${r.second.take(60)}"
    }
}
