/*
 * Opens each settings group through the Ui helper, changes a setting and checks where the change
 * lands. The places checked are DevStore values, the prompt AiClient.buildSystem makes, DevColors,
 * text-to-speech output and parameters, started or stopped services and activities, and permission
 * requests. Most checks read ui.core.store right after a click, so a screen's change must reach
 * the core's store at once. Tests that need an account sign up against the server that
 * Stubs.account() gives.
 */
package com.taltenia.dev.ui

import android.Manifest
import android.provider.Settings
import com.taltenia.dev.CoreHolder
import com.taltenia.dev.Stubs
import com.taltenia.dev.Ui
import android.speech.tts.TextToSpeech
import com.taltenia.dev.ai.AiClient
import com.taltenia.dev.ai.DevAction
import com.taltenia.dev.control.ActionExecutor
import com.taltenia.dev.data.AccentThemes
import com.taltenia.dev.data.AppThemes
import com.taltenia.dev.data.ResponseStyles
import com.taltenia.dev.service.AssistantService
import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Each settings group: a setting changed on its screen, and its effect where the app reads it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This text is shown only by the top settings list, so its absence means a row opened its
     * screen.
     */
    private val top = "Apne AI ko apne hisab se banao"

    @Test
    fun eachRowOpensItsScreenAndTheAccountSignsOutAndIn() {
        val email = "settings-${System.nanoTime()}@example.com"
        DevStore(RuntimeEnvironment.getApplication()).let {
            it.authServer.update(Stubs.account())
            // Creates the account before the UI starts, so the later login has an account to
            // match.
            runBlocking { assertTrue(AuthClient.signup(it, "Asha", email, "9876512345", "secret12").ok) }
        }
        val ui = Ui()
        ui.settings()
        listOf("Connections" to "Save Gemini key", "Voice & language" to "Hamesha sunta rahe",
            "Themes & orbs" to "Theme default", "Creative Studio" to "Photo chuno", "Mera plan" to "Mera plan",
            "Planner" to "Aaj ka briefing", "Touch Guard" to "Touch Guard", "AI Doctor" to "AI Doctor",
            "Call assistant" to "Kaun call kar raha hai", "My websites" to "Abhi koi website nahi banayi",
            "Chats & memory" to "Clear all chats", "Phone control" to "Default country code",
            "Permissions" to "Microphone", "Privacy & data" to "Clear all app data",
        ).forEach { (row, seen) ->
            ui.click(row, exact = true)
            // Each row must hide the top list and show its marker. If one back press doesn't reach
            // the list, settings is opened again.
            ui.waitFor(row) { !ui.shows(top) && ui.shows(seen) }
            ui.back()
            if (!ui.shows(top)) ui.settings()
        }

        ui.click("Logout")
        ui.waitFor("the signed-out plans") { ui.shows("Pehle se account hai? Login karo") }
        assertEquals("", ui.core.store.authToken.value)
        ui.core.store.authServer.update(Stubs.account())
        ui.click("Pehle se account hai? Login karo")
        ui.type("Email ya mobile number", email); ui.type("Password", "secret12")
        ui.click("Login", exact = true)
        ui.waitFor("signed in") { ui.core.store.authToken.value.isNotBlank() }
        assertEquals(email, ui.core.store.authEmail.value)
    }

    @Test
    fun connectionsSaveAndCheckEachKeyAndTheModelNames() {
        val ui = Ui()
        val s = ui.core.store
        // A key of "gsk_" plus 52 characters. The "gsk_wrong" entry makes the first save report a
        // failure.
        val groq = "gsk_" + "b".repeat(52)
        ui.settings()
        ui.click("Connections", exact = true)
        ui.type("Groq API keys", " gsk_wrong , $groq ")
        ui.click("Save Groq keys")
        ui.waitFor("the Groq check") { ui.shows("Not working: ") }
        // The stored text loses only its outer spaces; the inner " , " stays.
        assertEquals("gsk_wrong , $groq", s.groqKeys.value)
        // Key fields show dots; the Groq one comes first.
        ui.type("•", "$groq, gsk_wrong")
        ui.click("Save Groq keys")
        ui.waitFor("the Groq check") { ui.shows("Verified") }
        ui.type("Gemini API key", "AIza-not-a-key")
        ui.click("Save Gemini key")
        ui.waitFor("the Gemini check") { ui.shows("API key not valid") }
        ui.type("Gemini API key", "  ")
        ui.click("Save Gemini key")
        // Spaces alone save as an empty key.
        assertEquals("", s.geminiKey.value)
        ui.click("Advanced: model names")
        ui.type("Groq model", " llama-test ")
        ui.type("Gemini model", "gemini-2.5-pro")
        // Model names are trimmed, and geminiModels offers the stored name first.
        assertEquals("llama-test", s.groqModel.value)
        assertEquals(listOf("gemini-2.5-pro"), AiClient.geminiModels("x", s.geminiModel.value).take(1))
        ui.back()
        // With a Groq key saved the group shows Ready. Blanking the key field and leaving shows
        // "Add a key", so the field is saved on the way out.
        assertTrue(ui.shows("Ready"))
        ui.click("Connections", exact = true)
        ui.type("•", "")
        ui.back()
        assertTrue(ui.shows("Add a key"))
    }

    @Test
    fun voiceAndLanguageSettingsReachTheAssistant() {
        val ui = Ui()
        val s = ui.core.store
        val app = ui.activity.application
        ui.systemVoice()
        ui.settings()
        ui.click("Voice & language", exact = true)
        ui.click("Steve")
        // Picking a male voice switches the gender. Saving a blank name keeps the previous one.
        assertTrue(s.isMale() && ui.shows("Male assistant ka naam"))
        ui.click("Male assistant ka naam"); ui.type("Steve", "Raju"); ui.click("Save", exact = true)
        ui.click("Male assistant ka naam"); ui.type("Raju", "  "); ui.click("Save", exact = true)
        assertEquals("Raju", s.assistantName.value)
        ui.click("Your name", exact = true); ui.type("", "Asha"); ui.click("Save", exact = true)
        ui.click("👩 Ladki")
        assertEquals("Asha" to "female", s.userName.value to s.userGender.value)

        ui.click("Personality", exact = true); ui.click("Professional", exact = true)
        // Choosing a personality speaks its greeting at once.
        assertEquals("Good day. Please tell me what you would like to get done.", ui.spoken())
        ui.back()
        ui.click("Language", exact = true); ui.click("Hindi", exact = true); ui.back()
        assertTrue(ui.core.sttTag().startsWith("hi"))
        ui.click("Response style", exact = true); ui.click("Concise", exact = true); ui.back()
        // Name, gender, language and response style all appear in the prompt that buildSystem
        // makes from the store.
        val system = AiClient.buildSystem(s, false)
        assertTrue(system.startsWith("You are Raju, a male personal assistant") && system.contains("The user's name is Asha."))
        assertTrue(system.contains("Reply in Hindi") && system.contains(ResponseStyles.find("concise").prompt))

        // Toggle 0 starts and then stops AssistantService. Toggles 1 to 3 leave lockGate and
        // liveMode off and liveBargeIn on.
        ui.toggle(0)
        assertEquals(AssistantService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        ui.toggle(0)
        assertEquals(AssistantService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        ui.toggle(1); ui.toggle(2); ui.toggle(3)
        assertTrue(!s.lockGate.value && !s.liveMode.value && s.liveBargeIn.value)
        ui.click("Secret code", exact = true); ui.type("hello raju", "Jaago Raju"); ui.click("Save", exact = true)
        // wakeEffective gives the saved phrase in lower case.
        assertEquals("jaago raju", s.wakeEffective())
        // The live model is trimmed, and clearing it falls back to "auto".
        ui.click("Live model", exact = true); ui.type("auto", " gemini-live-test "); ui.click("Save", exact = true)
        assertEquals("gemini-live-test", s.liveModel.value)
        ui.click("Live model", exact = true); ui.type("gemini-live-test", ""); ui.click("Save", exact = true)
        assertEquals("auto", s.liveModel.value)
        ui.click("Phone voice (offline)", exact = true); ui.click("● Auto (Male)")
        assertEquals("phone", s.voiceEngine.value)
        // The sliders set speed 1.5 and volume 0.4, shown as 40%. The test phrase then carries
        // that volume in its TTS parameters.
        ui.slide(0, 1.5f); ui.slide(1, 0.4f)
        assertTrue(ui.shows("Speech speed: 1.50x") && ui.shows("Voice volume: 40%"))
        ui.click("Test voice")
        assertEquals("Namaste, main Raju hu. Bataiye, main aapki kya madad karu?", ui.spoken())
        assertEquals(0.4f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f)
    }

    @Test
    fun lookAndFeelIsSeenAtOnceAndAfterARestart() {
        // A var, because a second Ui is built later to act as a restart.
        var ui = Ui()
        val grid = AppThemes.find("grid")
        val sunset = AccentThemes.find("sunset")
        ui.settings()
        ui.click("Themes & orbs", exact = true)
        ui.click(grid.name, exact = true)
        // The theme changes DevColors at once, with no restart.
        assertEquals(grid.bg to "grid", DevColors.bg to DevColors.layout)
        ui.click(sunset.name, exact = true)
        assertEquals(sunset.a1, DevColors.accent)
        ui.click("Orb style", exact = true)
        ui.click("Plasma Atom", exact = true)
        assertEquals("plasma", DevColors.orbStyle)
        val chosen = Triple(ui.core.store.appTheme.value, ui.core.store.accent.value, ui.core.store.orbStyle.value)
        assertEquals(Triple("grid", "sunset", "plasma"), chosen)

        // Restart: the colours go back to the defaults until MainActivity applies the stored ones.
        DevColors.applyApp(AppThemes.find("midnight")); DevColors.orbStyle = "robo"
        ui = Ui()
        assertEquals(listOf(grid.bg, sunset.a1, "grid", "plasma"), listOf(DevColors.bg, DevColors.accent, DevColors.layout, DevColors.orbStyle))
        ui.settings()
        ui.click("Themes & orbs", exact = true)
        // Theme default drops the accent choice, so the accent returns to the theme's own a1.
        ui.click("Theme default", exact = true)
        assertEquals(grid.a1, DevColors.accent)
    }

    @Test
    fun chatsAndMemorySpeakRepliesAndClearAllChats() {
        val ui = Ui()
        ui.systemVoice()
        ui.settings()
        ui.click("Chats & memory", exact = true)
        // The first toggle turns speaking replies off and the second turns it back on. The first
        // reply must stay silent and the second must be spoken.
        ui.toggle()
        ui.back(); ui.back()
        ui.type("Ya yaha likho", "Pehla sawaal")
        ui.click("➤")
        ui.waitFor("the reply") { ui.shows("Pehla sawaal\"") }
        assertFalse(ui.spoken().contains("Pehla sawaal"))
        ui.settings()
        ui.click("Chats & memory", exact = true)
        ui.toggle()
        assertTrue(ui.core.store.speakReplies.value)
        ui.back(); ui.back()
        ui.type("Ya yaha likho", "Chai kaise banate hain?")
        ui.click("➤")
        ui.waitFor("the spoken reply") { ui.spoken().contains("Chai kaise banate hain?") }
        ui.settings()
        ui.click("Chats & memory", exact = true)
        // Both messages went into one session, so one conversation is counted. Cancel keeps it;
        // Clear removes it.
        assertTrue(ui.shows("1 conversations on this phone"))
        ui.click("Clear all chats"); ui.click("Cancel", exact = true)
        assertEquals(1, ui.core.chat.sessions.size)
        ui.click("Clear all chats"); ui.click("Clear", exact = true)
        assertTrue(ui.core.chat.sessions.isEmpty() && ui.shows("0 conversations on this phone"))
    }

    @Test
    fun phoneControlCountryCodeAndQuickActionsAndEachPermissionRequest() {
        val ui = Ui()
        val app = ui.activity.application
        ui.settings()
        ui.click("Phone control", exact = true)
        // "+44 " is stored as 44. Text with no digits is not saved, so +44 remains.
        ui.click("Default country code"); ui.type("91", "+44 "); ui.click("Save", exact = true)
        ui.click("Default country code"); ui.type("44", "abc"); ui.click("Save", exact = true)
        assertTrue(ui.shows("+44"))
        // A local number gets the default code: the dial URI holds +44 (encoded as %2B) and no
        // spaces.
        ActionExecutor.execute(app, ui.core.store, DevAction("call", mapOf("number" to "7946 001 800")))
        assertEquals("tel:%2B447946001800", shadowOf(app).nextStartedActivity.dataString)
        // Without accessibility, or with the app not installed, a quick action shows a message
        // instead of acting.
        ui.click("🏠 Home")
        assertTrue(ui.shows("Accessibility on nahi hai. Settings > Phone control me on karo."))
        ui.click("YouTube", exact = true)
        assertTrue(ui.shows("'YouTube' app nahi mili"))

        ui.click("App permissions")
        // Each row requests exactly its own permission. Accessibility opens the system settings
        // screen instead.
        for ((row, perm) in listOf("Microphone" to Manifest.permission.RECORD_AUDIO, "Contacts" to Manifest.permission.READ_CONTACTS,
            "Phone calls" to Manifest.permission.CALL_PHONE, "Notifications" to Manifest.permission.POST_NOTIFICATIONS)) {
            ui.click(row, exact = true)
            assertEquals(listOf(perm), shadowOf(ui.activity).lastRequestedPermission.requestedPermissions.toList())
        }
        ui.click("Accessibility", exact = true)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // After two permissions are granted, reopening the screen shows two Allowed rows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE)
        ui.back(); ui.click("Permissions", exact = true)
        assertEquals(2, ui.texts().count { it == "Allowed" })
    }

    @Test
    fun privacyClearsAllAppData() {
        val ui = Ui()
        ui.type("Ya yaha likho", "Namaste"); ui.click("➤")
        ui.waitFor("the reply") { ui.shows("(stand-in)") }
        ui.settings()
        ui.click("Privacy & data", exact = true)
        // Cancel leaves the data in place.
        ui.click("Clear all app data"); ui.click("Cancel", exact = true)
        assertTrue(ui.core.store.geminiKey.value.isNotBlank())
        // Always-On keeps the core past the activity: it must not keep the old settings.
        ui.core.store.alwaysOn.update(true)
        ui.click("Clear all app data")
        // The reset recreates the activity, which Robolectric fails to focus again afterwards.
        try { ui.click("Clear", exact = true) } catch (_: NullPointerException) { }
        // A new DevStore and the core from CoreHolder both read blank values, so the stored data
        // and the core's settings were both reset.
        val s = DevStore(RuntimeEnvironment.getApplication())
        assertEquals(listOf("", "", ""), listOf(s.geminiKey.value, s.authToken.value, s.planName.value))
        assertEquals("", CoreHolder.get(RuntimeEnvironment.getApplication()).store.geminiKey.value)
        assertTrue(ui.core.chat.sessions.isEmpty())
    }
}
