/*
 * Drives the main activity through the Ui helper across these areas: home tiles, typed chat with
 * save, pin and history, the call assistant fed by phone-state broadcasts, the astrologer and
 * doctor forms, plan gating, and registering into checkout. Most checks look for text on screen.
 * Others read the core's state directly (chat sessions, call log, store values) to confirm the
 * screen acted on it. The Ui constructor's paidFeatures and signedIn arguments set the account
 * state each test starts from. ui is a lateinit field because phone() must use the instance the
 * current test created.
 */
package com.taltenia.dev.ui

import android.Manifest
import android.content.Intent
import android.telephony.TelephonyManager
import com.taltenia.dev.Ui
import com.taltenia.dev.data.PayFlow
import com.taltenia.dev.data.Planner
import com.taltenia.dev.voice.CallCenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** DevRoot's main screens, driven through the real activity with a plan paid in test code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MainScreensTest {
    /**
     * This text appears only on the home screen, so its absence means another screen is open.
     */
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
            // The 📞 icon matches more than once on home; the second match is the tile to open.
            ui.click(tile, exact = true, nth = if (tile == "📞") 1 else 0)
            assertTrue("$tile opens its screen: ${ui.texts()}", ui.shows(mark) && !ui.shows(home))
            // Some screens open more than one level deep, so back is pressed up to three times,
            // stopping once home shows.
            repeat(3) { if (!ui.shows(home)) ui.back() }
            assertTrue(ui.shows(home))
        }
    }

    @Test
    fun typedChatSavesPinsAndGoesToHistory() {
        val ui = Ui()
        ui.type("Ya yaha likho", "Aaj mausam kaisa hai?")
        ui.click("➤")
        // Waits for a fragment of the reply text, which shows the answer to this question has
        // arrived.
        ui.waitFor("the reply in chat") { ui.shows("ne sawaal suna") }
        assertTrue(ui.shows("Online"))
        ui.click("➕ Aur batao")
        // The quick reply adds a user message and an answer after the first pair, making four
        // messages; its text is the third.
        ui.waitFor("the quick reply's answer") { ui.core.chat.current.size == 4 }
        assertEquals("Is par thoda aur batao", ui.core.chat.current[2].text)

        ui.click("💾 Save")
        // Save puts the written file's path after "Saved: " in a new last message. The file holds
        // the assistant's first reply.
        val saved = File(ui.core.chat.current.last().text.substringAfter("Saved: "))
        assertEquals(ui.core.chat.current[1].text, saved.readText())
        ui.click("📌 Pin")
        // Pin puts the chat's question into the planner's task list.
        assertTrue(Planner.tasksText(ui.activity).contains("mausam kaisa hai"))

        // New starts a second session with its own empty prompt.
        ui.click("＋ New")
        assertTrue(ui.shows("Kuch bhi pucho"))
        ui.type("Pucho ya phone", "Namaste")
        ui.click("➤")
        ui.waitFor("the new chat's reply") { ui.shows("ne baat suna") }

        // History now has two sessions. Opening the first brings back its own messages and not the
        // second chat's.
        ui.click("History", exact = true)
        assertEquals(2, ui.core.chat.sessions.size)
        ui.click("Aaj mausam")
        assertTrue(ui.shows("Online") && ui.shows("ne sawaal suna") && !ui.shows("Namaste\""))
        ui.click("History", exact = true)
        // The second ✕, confirmed with Delete, removes the first chat, leaving one session.
        ui.click("✕", nth = 1)
        ui.click("Delete", exact = true)
        assertEquals(1, ui.core.chat.sessions.size)
        assertTrue(!ui.shows("Aaj mausam"))
    }

    /**
     * Sends the system phone-state broadcast, with a number if one is given, then lets the UI
     * settle. ui must already hold the current test's instance.
     */
    private fun phone(state: String, number: String? = null) {
        ui.activity.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        ui.settle()
    }

    private lateinit var ui: Ui

    @Test
    fun callAssistantAnswersByPolicyAndLogsTheCall() {
        // The phone-state, answer-call and microphone permissions are granted before the screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.RECORD_AUDIO)
        ui = Ui()
        ui.click("📞", exact = true, nth = 1)
        val log = ui.core.callLog
        // Off: the phone rings as usual and nothing is logged.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919800000001")
        assertTrue(log.entries.isEmpty() && ui.shows("Abhi koi call record nahi hai."))

        // The toggle turns callAssist on. The auto-answer option then starts a session at
        // off-hook, and its transcript lines begin with the assistant's name.
        ui.toggle()
        assertTrue(ui.core.store.callAssist.value)
        ui.click("Sarthi khud uthaye (bina pooche)")
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919800000002")
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        ui.waitFor("the assistant's greeting on the call") { ui.shows("Sarthi: ") }
        assertTrue(ui.shows("🔴 LIVE  +919800000002") && CallCenter.sessionRunning)
        // Taking over ends the session, and the live banner goes once the phone is idle.
        ui.click("🙋 Main baat karunga")
        assertTrue(!CallCenter.sessionRunning && ui.shows("Owner ne call le li"))
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(!ui.shows("🔴 LIVE") && ui.shows("🙋 Aapne baat ki"))

        // A call the assistant is on can be cut.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919800000003")
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        ui.click("✂️ Cut karo")
        assertTrue(!CallCenter.sessionRunning)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        // The log lists the newest call first.
        assertEquals(listOf("+919800000003", "+919800000002"), log.entries.map { it.number })

        // Ask: the owner is offered the call and, not picking up, misses it.
        ui.click("Mujhse pucho", nth = 1)
        // In this mode, ringing alone shows the live banner without starting a session. Going idle
        // with no off-hook marks the call missed.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919800000004")
        assertTrue(!CallCenter.sessionRunning && ui.shows("🔴 LIVE  +919800000004"))
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(ui.shows("❌ Miss"))

        // Opening a logged call shows its transcript. Clearing empties both the log and the list.
        ui.click("+919800000002")
        assertTrue(ui.shows("Sarthi: "))
        ui.click("Saaf karo")
        assertTrue(log.entries.isEmpty() && ui.shows("Abhi koi call record nahi hai."))
    }

    @Test
    fun astrologerReadsPalmBirthDateAndNameThenSpeaksAndChats() {
        ui = Ui().apply { systemVoice() }
        ui.click("🔮", exact = true)
        val go = "🔮  Bhavishya batao"
        // With no photo picked yet, the request is refused with a prompt instead of a reading.
        ui.click(go)
        assertTrue(ui.shows("Pehle hatheli ki saaf photo chuno"))
        // A 64×48 JPEG is picked. The reading quotes its type and size, showing the photo reached
        // the request.
        ui.pickPhoto("palm.jpg", 64, 48)
        ui.waitFor("the photo") { ui.shows("🔄 Badlo") }
        ui.click(go)
        ui.waitFor("the palm reading") { ui.shows("Aapka reading") }
        assertTrue(ui.shows("image/jpeg mila (64x48") && ui.shows("hast-rekha"))

        // In birth-date mode an empty date is refused. The reading then lists date and place, with
        // no name line.
        ui.click("📅 DOB se")
        ui.click(go)
        assertTrue(ui.shows("Janm tithi (DOB) likho"))
        ui.type("Janm tithi (DOB)", "15-08-1998")
        ui.type("Janm sthan", "Delhi")
        ui.click(go)
        ui.waitFor("the birth-date reading") { ui.shows("Aapka reading") }
        assertTrue(ui.shows("- Date of birth: 15-08-1998\n- Birth place: Delhi\n") && !ui.shows("- Name:"))

        // Name mode reuses the date typed earlier. The spoken text joins the "- " lines with " - "
        // and drops the leading dash.
        ui.click("🔤 Naam + DOB")
        ui.type("Pura naam", "Asha Verma")
        ui.click(go)
        ui.waitFor("the numerology reading") { ui.shows("Aapka reading") }
        assertTrue(ui.shows("- Name: Asha Verma\n- Date of birth: 15-08-1998"))
        ui.click("🔊 Sunao")
        assertTrue(ui.spoken().contains("Name: Asha Verma - Date of birth: 15-08-1998"))
        // Starting a chat sets the personality to "astro" and replaces the form with the chat
        // screen.
        ui.click("💬 Astrologer se chat")
        assertEquals("astro", ui.core.store.personality.value)
        assertTrue(ui.shows("🔮 AI Astrologer") && !ui.shows("Bhavishya batao"))
        ui.type("Pucho ya phone", "Meri rashi kya hai?")
        ui.click("➤")
        ui.waitFor("the astrologer's reply") { ui.shows("ne sawaal suna") }
    }

    @Test
    fun doctorAdvisesOnTheSymptomFormThenSpeaksAndChats() {
        ui = Ui().apply { systemVoice() }
        ui.click("🩺", exact = true)
        ui.click("🌿 Ayurvedic")
        ui.click("🌿  Salaah lo")
        // Asking without symptoms is refused.
        assertTrue(ui.shows("Pehle likho ki kya takleef hai"))
        ui.type("Umar", "30")
        ui.click("👨 Male")
        ui.type("Takleef / symptoms", "Sir me dard")
        // Another persona picked while the advice is on its way: the answer isn't shown under it.
        ui.click("🌿  Salaah lo", wait = false)
        ui.click("🩺 AI Doctor")
        ui.waitFor("the request to end") { ui.shows("🩺  Salaah lo") }
        assertFalse(ui.shows("ki salaah"))
        ui.click("🌿 Ayurvedic")
        ui.click("🌿  Salaah lo")
        ui.waitFor("the advice") { ui.shows("Ayurvedic ki salaah") }
        // The reply echoes the persona's prompt and the patient lines built from age, gender and
        // symptoms.
        assertTrue(ui.shows("Stand-in jawab (You are an Ayurvedic vaidya"))
        assertTrue(ui.shows("- Patient details: age 30, male,\n- Problem / symptoms: Sir me dard\n"))
        ui.click("🔊 Sunao")
        assertTrue(ui.spoken().contains("Patient details: age 30, male, - Problem / symptoms: Sir me dard"))
        ui.click("💬 Doctor se chat karo")
        // The Ayurvedic choice sets the personality to doc_ayur.
        assertEquals("doc_ayur", ui.core.store.personality.value)
        assertTrue(ui.shows("🌿 Ayurvedic Doctor") && !ui.shows("Salaah lo"))
    }

    @Test
    fun planGatedFeaturesShowThePlanScreen() {
        // With no paid features, each gated tile opens the plan screen with a note naming the
        // plans it needs. Setting pendingSite shows the same gate for the website builder.
        ui = Ui(paidFeatures = "")
        for ((tile, note) in listOf("🔮" to "AI Astrologer sirf Premium", "🩺" to "AI Doctor Golden ya Premium",
                "📞" to "Call Assistant sirf Premium")) {
            ui.click(tile, exact = true, nth = if (tile == "📞") 1 else 0)
            assertTrue("$tile: ${ui.texts()}", ui.shows(note))
            ui.back()
            assertTrue(ui.shows(home))
        }
        ui.core.pendingSite = "demo"
        ui.settle()
        assertTrue(ui.shows("Website Builder Golden ya Premium"))
    }

    @Test
    fun registeringForAPickedPlanOpensItsCheckoutThatStaysUnpaid() {
        ui = Ui(signedIn = false)
        ui.waitFor("the plans") { ui.shows("Gold kharido") }
        ui.click("Gold kharido")
        ui.type("Poora naam", "Asha"); ui.type("Email", "register-${System.nanoTime()}@example.com")
        ui.type("Mobile (10 digit)", "98765"); ui.type("Password (6+ akshar)", "secret12")
        ui.click("Register karo aur")
        // A 5-digit mobile is rejected on the form. A 10-digit one registers and opens a checkout
        // with an https URL.
        assertTrue(ui.shows("Mobile number 10 digit ka likho"))
        ui.type("Mobile (10 digit)", "9876511111")
        ui.click("Register karo aur")
        ui.waitFor("the checkout") { ui.shows("Maine payment kar diya") }
        assertTrue(PayFlow.url.startsWith("https://"))
        ui.click("Maine payment kar diya")
        ui.waitFor("the check") { ui.shows("Abhi plan nahi mila") }
        assertFalse(ui.core.store.planActive())
        // PayFlow.url is shared object state, so it is blanked for the tests that follow.
        PayFlow.url = ""
    }
}
