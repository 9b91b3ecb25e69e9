package com.taltenia.dev.ai

import com.taltenia.dev.Stubs
import com.taltenia.dev.data.ChatMsg
import com.taltenia.dev.data.DevStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The AI jobs through the Gemini/Groq stand-in (stubs/ai_stub.py). */
@RunWith(RobolectricTestRunner::class)
class AiClientTest {
    private val store = DevStore(RuntimeEnvironment.getApplication()).also { Stubs.ai() }
    private val gemini = "AIza" + "A".repeat(35)
    private val groq = "gsk_" + "b".repeat(52)

    @Test
    fun askNeedsAKeyThenRepliesWithItsAction() = runBlocking {
        val hist = listOf(ChatMsg("user", "YouTube kholo"))
        assertEquals("NO_KEY", AiClient.ask(store, hist, false).error)
        store.geminiKey.update(gemini)
        val r = AiClient.ask(store, hist, false)
        assertEquals(null, r.error)
        assertTrue(r.reply.isNotBlank())
        assertEquals("open_app", r.action?.type)
        // A bad Groq key comes first but fails; the Gemini key still answers.
        store.groqKeys.update("gsk_bad")
        assertEquals(null, AiClient.ask(store, hist, true).error)
    }

    @Test
    fun keyChecksTellGoodFromBad() = runBlocking {
        assertTrue(AiClient.testGemini(gemini).first)
        assertFalse(AiClient.testGemini("AIzaShort").first)
        assertTrue(AiClient.testGroq(groq).first)
        assertFalse(AiClient.testGroq("nope").first)
    }

    @Test
    fun websiteAndTextWriting() = runBlocking {
        store.geminiKey.update(gemini)
        val (html, err) = AiClient.generateSite(store, "a bakery in Pune")
        assertNotNull(err, html)
        assertTrue(html!!.contains("<html", ignoreCase = true))
        val (text, e2) = AiClient.writeText(store, "You are a doctor.", "Sir dard hai")
        assertTrue(e2, !text.isNullOrBlank())
    }
}
