/*
 * Delegates to AiClient.generateSiteInner and returns the generated HTML and an error message as a
 * pair.
 */
package com.taltenia.dev.ai

import com.taltenia.dev.data.DevStore

// ===================== Website builder → (html, error) =====================
class GenerateSiteRunner(private val store: DevStore, private val brief: String) {
    suspend fun run(): Pair<String?, String?> = AiClient.generateSiteInner(store, brief)
}
