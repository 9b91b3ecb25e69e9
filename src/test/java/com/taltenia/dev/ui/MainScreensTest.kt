package com.taltenia.dev.ui

import com.taltenia.dev.Ui
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** DevRoot's main screens, driven through the real activity with a plan paid in test code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MainScreensTest {
    private val home = "Orb dabao aur bolo"

    @Test
    fun homeTilesOpenTheirScreens() {
        val ui = Ui()
        // The default (neural) layout: each feature is a dot with its icon, the title beneath it.
        val tiles = mapOf(
            "💬" to "Online", "⚡" to "LIVE", "✨" to "Creative Studio", "📅" to "Briefing, calendar",
            "🩺" to "Symptoms batao", "🔮" to "Hatheli, DOB ya naam", "📞" to "Kaun call kar raha hai",
            "📱" to "Default country code", "🎭" to "Personality", "🌀" to "Orb styles",
            "🔑" to "Gemini API key", "🕘" to "Aapki saari voice",
        )
        for ((tile, mark) in tiles) {
            ui.click(tile, exact = true, nth = if (tile == "📞") 1 else 0)
            assertTrue("$tile opens its screen: ${ui.texts()}", ui.shows(mark) && !ui.shows(home))
            repeat(3) { if (!ui.shows(home)) ui.back() }
            assertTrue(ui.shows(home))
        }
    }
}
