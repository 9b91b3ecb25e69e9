package com.taltenia.dev

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A conversational turn through the AI stand-in: the plan gate on websites, then a saved site. */
@RunWith(RobolectricTestRunner::class)
class DevCoreTest {
    private val core = DevCore(RuntimeEnvironment.getApplication()).also {
        Stubs.ai()
        it.store.geminiKey.update("AIza" + "A".repeat(35))
    }

    @Test
    fun websiteTurnIsPlanGated() = runBlocking {
        val ask = "Meri bakery ke liye website banao"
        val refused = core.turn(ask, false)
        assertFalse(refused.leavesApp)
        assertTrue(refused.reply.contains("plan me nahi"))
        assertNull(core.pendingSite)
        // Test-only: a paid website plan, as the server's refresh would store it.
        core.store.planFeat.update("website")
        core.store.planExp.update("${System.currentTimeMillis() / 1000 + 3600}")
        val made = core.turn(ask, false)
        assertTrue(made.leavesApp)
        val site = File(core.siteDir(), core.pendingSite!!)
        assertTrue(site.readText().contains("<html", ignoreCase = true))
        assertEquals(site, core.sites().first())
    }

    @Test
    fun failedTurnSpeaksNoErrorCode() = runBlocking {
        core.store.geminiKey.update("")
        val t = core.turn("Namaste", true)
        assertFalse(t.spoken.contains("NO_KEY"))
        assertEquals("assistant", core.chat.current.last().role)
    }
}
