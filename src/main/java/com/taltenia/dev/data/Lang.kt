/*
 * Bundles one language's key, its names, and separate sttTag and ttsTag strings.
 */
package com.taltenia.dev.data

data class Lang(val key: String, val name: String, val native: String, val sttTag: String, val ttsTag: String)
