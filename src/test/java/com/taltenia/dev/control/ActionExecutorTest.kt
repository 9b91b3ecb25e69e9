package com.taltenia.dev.control

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.KeyEvent
import android.os.Looper
import com.taltenia.dev.CoreHolder
import com.taltenia.dev.ai.DevAction
import com.taltenia.dev.data.DevStore
import com.taltenia.dev.service.AssistantService
import com.taltenia.dev.service.DevAccessibilityService
import com.taltenia.dev.service.Guard
import com.taltenia.dev.voice.CallCenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/** Each action as the AI hands it on, through ActionExecutor.execute: its reply and the screen it opens. */
@RunWith(RobolectricTestRunner::class)
class ActionExecutorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = DevStore(app)
    init { CoreHolder.release() }
    private fun out(type: String, vararg p: Pair<String, String>) =
        ActionExecutor.execute(app, store, DevAction(type, mapOf(*p)))
    private fun run(type: String, vararg p: Pair<String, String>) = out(type, *p).message
    private fun opened(): Intent = shadowOf(app).nextStartedActivity

    /** The phone's contacts: Ramesh first, then Ram. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply {
                listOf("Ramesh" to "98111 22233", "Ram" to "098765 43210")
                    .filter { it.first.contains(a!![0].trim('%'), true) }
                    .forEach { addRow(arrayOf(it.second, it.first)) }
            }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun tasksAreAddedListedByPriorityAndDone() {
        run("task_add", "text" to "Doodh lana", "priority" to "low")
        run("task_add", "text" to "Bill bharna", "priority" to "high")
        assertEquals("Task ka naam nahi mila", run("task_add", "text" to " "))
        val list = run("task_list").lines()
        assertTrue(list[1].endsWith("Bill bharna"))
        assertTrue(list[2].endsWith("Doodh lana"))
        assertEquals("Ho gaya: Bill bharna", run("task_done", "text" to "bill"))
        assertEquals(2, run("task_list").lines().size)
    }

    @Test
    fun linksSearchesAndMusicOpenTheirPages() {
        assertEquals(ActionExecutor.Out("Link khol diya", true), out("open_url", "url" to "example.com/a"))
        assertEquals("https://example.com/a", opened().dataString)
        assertEquals("URL nahi mila", run("open_url"))
        assertEquals("Google par search: chai & pakode", run("search_web", "query" to "chai & pakode"))
        assertEquals("https://www.google.com/search?q=chai%20%26%20pakode", opened().dataString)
        assertEquals("Gaane ka naam nahi mila", run("play_music", "query" to " "))
        // YouTube's page is out of reach here, so the search opens in the YouTube app.
        val dead = ServerSocket(0).use { it.localPort }
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "$dead")
        try {
            assertEquals("YouTube search khul gaya. Gaana auto-play ke liye Accessibility on karo.",
                run("play_music", "query" to "Kesariya"))
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }
        val yt = opened()
        assertEquals("com.google.android.youtube", yt.`package`)
        assertEquals("https://www.youtube.com/results?search_query=Kesariya", yt.dataString)
    }

    @Test
    fun mediaCommandsPressTheirKeysOrTurnTheVolume() {
        val am = shadowOf(app.getSystemService(android.media.AudioManager::class.java))
        val said = listOf("next", "play previous", "stop", "resume", "volume up", "awaaz kam", "dance")
            .map { run("media_control", "cmd" to it) }
        assertEquals(listOf("Agla gaana", "Pichla gaana", "Pause", "Play", "Volume badha diya",
            "Volume kam kar diya", "Ye media command samajh nahi aaya: dance"), said)
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY), am.dispatchedMediaKeyEvents.map { it.keyCode })
    }

    @Test
    fun appsOpenByLabelOrAlias() {
        val pm = shadowOf(app.packageManager)
        val main = ComponentName("com.instagram.android", "com.instagram.Main")
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = "Instagram"
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(ActionExecutor.Out("Insta khol diya", true), out("open_app", "app" to "Insta"))
        assertEquals(main, opened().component)
        assertEquals("'Snapgram' app nahi mili", run("open_app", "app" to "Snapgram"))
        assertEquals("App ka naam nahi mila", run("open_app", "app" to ""))
    }

    @Test
    fun callsDialNumbersAndContactsWithTheCountryCode() {
        store.countryCode.update("+91")
        assertEquals("Contact ya number nahi mila (Contacts permission check karo)", run("call", "contact" to "Ram"))
        assertEquals("Dialer khol diya (Phone permission nahi hai)", run("call", "number" to "98765 43210"))
        opened().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:%2B919876543210", it.dataString) }
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        // The exact name wins over an earlier partial match; a leading 0 is dropped.
        assertEquals("Call laga raha hu", run("call", "contact" to "ram", "number" to "123"))
        opened().let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:%2B919876543210", it.dataString) }
        run("call", "number" to "+44 20 7946 0018")
        assertEquals("tel:%2B442079460018", opened().dataString)
        assertEquals("Contact ya number nahi mila (Contacts permission check karo)", run("call", "contact" to "Sita"))
    }

    @Test
    fun callAndTalkNeedsTheKeyAndPhonePermissionsThenCallsWithTheAssistant() {
        store.geminiKey.update("")
        assertEquals("Call par baat karne ke liye Gemini key chahiye", run("call_talk", "number" to "9876543210"))
        store.geminiKey.update("AIza" + "A".repeat(35))
        assertEquals("Calls screen me phone permissions do, phir ye kaam hoga", run("call_talk", "number" to "9876543210"))
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        assertEquals(ActionExecutor.Out("Call laga raha hu aur khud baat karunga", true),
            out("call_talk", "number" to "+91 98765 43210", "goal" to "Kal ki meeting confirm karo"))
        assertEquals(AssistantService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        opened().let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:%2B919876543210", it.dataString) }
        assertTrue(CallCenter.keepAlive())
    }

    @Test
    fun whatsappOpensTheChatWithTheTextOrSaysItIsMissing() {
        store.countryCode.update("+91")
        assertEquals("WhatsApp chat khul gayi. Auto-send ke liye Accessibility on karo.",
            run("whatsapp", "number" to "98765 43210", "text" to "Main 5 baje aaunga"))
        opened().let {
            assertEquals("com.whatsapp", it.`package`)
            assertEquals("https://wa.me/919876543210?text=Main%205%20baje%20aaunga", it.dataString)
        }
        shadowOf(app).checkActivities(true)
        assertEquals("WhatsApp installed nahi hai", run("whatsapp", "number" to "98765 43210", "text" to "hi"))
    }

    @Test
    fun screenActionsGoThroughTheAccessibilityService() {
        assertEquals("Accessibility on nahi hai. Settings > Phone control me on karo.", run("go_home"))
        // The system connects the service once the user switches it on.
        val on = Robolectric.buildService(DevAccessibilityService::class.java).create()
        val svc = on.get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        assertEquals(ActionExecutor.Out("Home", true), out("go_home"))
        assertEquals(ActionExecutor.Out("Back", false), out("go_back"))
        assertEquals(ActionExecutor.Out("Recent apps", true), out("recents"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_BACK,
            AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(svc).globalActionsPerformed)
        // Nothing is on screen for it to read.
        assertEquals("Screen par 'OK' nahi mila", run("tap", "text" to "OK"))
        assertEquals("Koi text box selected nahi hai", run("type_text", "text" to "hello"))
        assertEquals("Ye action abhi supported nahi hai: fly", run("fly"))
        on.destroy()
        assertEquals("Accessibility on nahi hai. Settings > Phone control me on karo.", run("recents"))
    }

    @Test
    fun guardTurnsOnCatchesAWakeReportsAndTurnsOff() {
        assertEquals("Touch Guard abhi band hai aur koi record nahi hai.", run("guard_report"))
        assertTrue(run("guard_on").startsWith("Touch Guard ON. 10 second me chalu hoga"))
        assertTrue(CoreHolder.get(app).store.guardOn.value)
        assertTrue(run("guard_on").startsWith("Touch Guard pehle se ON hai. "))
        // Waking the screen in the grace period goes unseen; after it, it is caught.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(run("guard_report").endsWith("kisi ne phone nahi chhua."))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Guard.GRACE_MS))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(run("guard_report").contains("1 baar kisi ne phone chhua"))
        assertTrue(run("guard_off").startsWith("Touch Guard band. "))
        assertEquals("Touch Guard pehle se band hai.", run("guard_off"))
        assertTrue(run("guard_report").startsWith("Touch Guard band hai. Pichli baar: "))
    }
}
