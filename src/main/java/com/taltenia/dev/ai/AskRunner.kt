/*
 * Wraps a store, chat history and voice flag so that run() delegates to AiClient.askInner.
 */
package com.taltenia.dev.ai

import com.taltenia.dev.data.ChatMsg
import com.taltenia.dev.data.DevStore

class AskRunner(private val store: DevStore, private val history: List<ChatMsg>, private val voiceMode: Boolean) {
    suspend fun run(): AiClient.Result = AiClient.askInner(store, history, voiceMode)
}
