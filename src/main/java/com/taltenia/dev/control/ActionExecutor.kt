/*
 * Turns one assistant action, identified by its type string, into a device effect and a short
 * Hinglish reply. execute dispatches on the type and sends the work to one of several places:
 * intents launched from the application context, the accessibility service for on-screen actions,
 * Planner and Guard for tasks, calendar and guard features, and AudioManager for media keys. Calls
 * and WhatsApp first turn a number or contact name into a "+"-prefixed number through
 * resolveNumber. Every branch returns an Out, and any exception thrown inside execute becomes a
 * failure Out instead of reaching the caller.
 */
package com.taltenia.dev.control

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.provider.ContactsContract
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import com.taltenia.dev.ai.DevAction
import com.taltenia.dev.data.DevStore
import com.taltenia.dev.data.Planner
import com.taltenia.dev.service.AssistantService
import com.taltenia.dev.service.DevAccessibilityService
import com.taltenia.dev.service.Guard
import com.taltenia.dev.voice.CallCenter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Executes a single [DevAction] on the device.
 *
 * Each action returns a short human-readable result.
 * UI actions (tap/type/scroll/...) need the [DevAccessibilityService] to be
 * enabled; if it isn't, we return a clear message instead of failing silently.
 */
object ActionExecutor {

    /**
     * message is the text shown or spoken to the user. leavesApp is true when the action brings
     * another app or system screen to the front. For example, go_home and recents set it, but
     * go_back does not.
     */
    data class Out(val message: String, val leavesApp: Boolean)

    /**
     * Every branch produces an Out, and unknown types get an "unsupported" message. Exceptions
     * from any branch, including ActivityNotFoundException from launch, are caught below, so
     * callers never see a throw.
     */
    fun execute(ctx: Context, store: DevStore, a: DevAction): Out = try {
        /**
         * All launches use the application context, which is why launch must add
         * FLAG_ACTIVITY_NEW_TASK.
         */
        val c = ctx.applicationContext
        when (a.type) {
            "open_app" -> openApp(c, a.p("app"))
            "open_url" -> {
                val url = a.p("url")
                if (url.isEmpty()) Out("URL nahi mila", false) else {
                    val u = if (url.startsWith("http")) url else "https://$url"
                    launch(c, Intent(Intent.ACTION_VIEW, Uri.parse(u)))
                    Out("Link khol diya", true)
                }
            }
            "search_web" -> {
                val q = a.p("query")
                // The query is URL-encoded. A blank query still opens the search page rather than
                // returning an error.
                launch(c, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(q))))
                Out("Google par search: $q", true)
            }
            "call" -> call(c, store, a)
            "call_talk" -> callTalk(c, store, a)
            "whatsapp" -> whatsapp(c, store, a)
            "tap" -> service { svc ->
                val t = a.p("text")
                if (svc.clickText(t)) Out("Tap: $t", false) else Out("Screen par '$t' nahi mila", false)
            }
            "scroll" -> service { svc ->
                val down = !a.p("direction").equals("up", true)
                if (svc.scroll(down)) Out("Scroll ${if (down) "down" else "up"}", false)
                else Out("Scroll karne layak kuch nahi mila", false)
            }
            "type_text" -> service { svc ->
                if (svc.typeText(a.p("text"))) Out("Text type kar diya", false)
                else Out("Koi text box selected nahi hai", false)
            }
            "go_back" -> service { it.goBack(); Out("Back", false) }
            "go_home" -> service { it.goHome(); Out("Home", true) }
            "recents" -> service { it.recents(); Out("Recent apps", true) }
            "briefing" -> Out(Planner.briefing(c, store.userName.value.trim()), false)
            "media_control" -> mediaControl(c, a.p("cmd"))
            "task_add" -> Out(Planner.addTask(c, a.p("text"), a.p("priority")), false)
            "task_done" -> Out(Planner.doneTask(c, a.p("text")), false)
            "task_list" -> Out(Planner.tasksText(c), false)
            "add_event" -> Out(
                Planner.addEvent(
                    c, a.p("title"), a.p("date"),
                    a.p("time"), a.p("minutes"),
                ), false,
            )
            "calendar_today" -> {
                // A missing or non-numeric "days" value falls back to 1.
                val days = a.p("days").toIntOrNull() ?: 1
                Out(Planner.calendarText(c, days), false)
            }
            "guard_on" -> Out(Guard.start(c), false)
            "guard_off" -> Out(Guard.stop(c), false)
            "guard_report" -> Out(Guard.report(c), false)
            "play_music" -> playMusic(c, a.p("query"))
            else -> Out("Ye action abhi supported nahi hai: ${a.type}", false)
        }
    } catch (e: Exception) {
        // This reached only when a branch throws. The exception message is put into the reply
        // text.
        Out("Action fail ho gaya: ${e.message}", false)
    }

    private fun playMusic(ctx: Context, query: String): Out {
        if (query.isBlank()) return Out("Gaane ka naam nahi mila", false)

        // Best effort: pata karo YouTube kaunsa video dikhata hai, seedha uspe jao.
        val vid = firstVideoId(query)
        if (vid != null) {
            val watch = "https://www.youtube.com/watch?v=$vid"
            try {
                // The YouTube app is tried first, and any browser is tried next. If the second
                // launch also fails, the exception goes to the catch in execute.
                launch(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(watch)).setPackage("com.google.android.youtube"))
            } catch (e: ActivityNotFoundException) {
                launch(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(watch)))
            }
            return Out("YouTube par '$query' chala diya", true)
        }

        // Fallback: search khol do, aur accessibility ho to pehla video khud daba do.
        val url = "https://www.youtube.com/results?search_query=" + Uri.encode(query)
        try {
            launch(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.google.android.youtube"))
        } catch (e: ActivityNotFoundException) {
            launch(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        // When the accessibility service is running, it is asked to tap the first result later.
        // Without it, the user only sees the search page.
        val svc = DevAccessibilityService.instance
        return if (svc != null) {
            svc.scheduleTapFirstVideo()
            Out("YouTube par '$query' chala raha hu", true)
        } else {
            Out("YouTube search khul gaya. Gaana auto-play ke liye Accessibility on karo.", true)
        }
    }

    /** YouTube search page se pehla video id nikaalta hai. Best-effort, fail ya timeout ho to null. */
    private fun firstVideoId(query: String): String? {
        // id is written by the worker thread and read here after join. If the join times out,
        // whatever id holds at that moment is returned, which is null if parsing has not finished.
        var id: String? = null
        val t = Thread {
            try {
                // The search URL fixes the page language to English, so the JSON keys matched
                // below appear as expected.
                val url = URL("https://www.youtube.com/results?hl=en&sp=EgIQAQ%253D%253D&search_query=" + Uri.encode(query))
                val conn = url.openConnection() as HttpURLConnection
                // Connect and read each allow 3000 ms, so together they can exceed the 3600 ms
                // join. In that case this method returns null while the thread keeps running in
                // the background.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
                )
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
                conn.setRequestProperty("Cookie", "CONSENT=YES+1; SOCS=CAI")
                val html = conn.inputStream.bufferedReader().use { it.readText() }
                // The stricter videoRenderer pattern is tried first, then any 11-character videoId
                // in the page. If neither matches, m is null and so is id.
                val m = Regex("\"videoRenderer\":\\{\"videoId\":\"([A-Za-z0-9_-]{11})\"").find(html)
                    ?: Regex("\"videoId\":\"([A-Za-z0-9_-]{11})\"").find(html)
                id = m?.groupValues?.get(1)
            } catch (e: Exception) {
                id = null
            }
        }
        t.start()
        t.join(3_600)
        return id
    }

    private fun call(ctx: Context, store: DevStore, a: DevAction): Out {
        // A null from resolveNumber ends the action early, with a hint about the Contacts
        // permission.
        val number = resolveNumber(ctx, store, a.p("number"), a.p("contact"))
            ?: return Out("Contact ya number nahi mila (Contacts permission check karo)", false)
        // If CALL_PHONE is granted, the call is placed directly. Otherwise only the dialer opens,
        // pre-filled with the number.
        val canCall = ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.CALL_PHONE,
        ) == PackageManager.PERMISSION_GRANTED
        // Encoding the number keeps a leading "+" from being misread inside the tel: URI.
        val uri = Uri.parse("tel:" + Uri.encode(number))
        launch(ctx, Intent(if (canCall) Intent.ACTION_CALL else Intent.ACTION_DIAL, uri))
        return Out(if (canCall) "Call laga raha hu" else "Dialer khol diya (Phone permission nahi hai)", true)
    }

    /**
     * Awaaz wala call: outbound call CallCenter me prepare karke AssistantService
     * start karta hai, phir call lagata hai. Gemini key aur CALL_PHONE +
     * READ_PHONE_STATE permissions chahiye.
     */
    private fun callTalk(ctx: Context, store: DevStore, a: DevAction): Out {
        // The key check runs before the permission checks, so a missing key is reported first.
        if (store.geminiKey.value.isBlank()) return Out("Call par baat karne ke liye Gemini key chahiye", false)
        val call = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        val state = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        // Both CALL_PHONE and READ_PHONE_STATE must be granted. Without either one, nothing is
        // prepared and no call is placed.
        if (!call || !state) {
            return Out("Calls screen me phone permissions do, phir ye kaam hoga", false)
        }
        val number = resolveNumber(ctx, store, a.p("number"), a.p("contact"))
            ?: return Out("Contact ya number nahi mila", false)
        // name is the raw contact argument. It can be blank when only a number was given.
        val name = a.p("contact")
        val goal = a.p("goal")
        // The steps run in this order: CallCenter is prepared with the number, name and goal, then
        // the service is started, and only then is the call launched.
        CallCenter.prepareOutbound(
            number,
            name,
            if (goal.isBlank()) "Owner ka message pahuncha do" else goal,
        )
        AssistantService.start(ctx)
        launch(ctx, Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))))
        return Out("Call laga raha hu aur khud baat karunga", true)
    }

    private fun whatsapp(ctx: Context, store: DevStore, a: DevAction): Out {
        val number = resolveNumber(ctx, store, a.p("number"), a.p("contact"))
            ?: return Out("Contact ya number nahi mila (Contacts permission check karo)", false)
        // wa.me takes digits only, so "+91 98…" becomes "9198…".
        val digits = number.filter { it.isDigit() }
        val text = Uri.encode(a.p("text"))
        val url = "https://wa.me/$digits?text=$text"

        var opened = false
        // The standard WhatsApp package is tried before the Business one. A missing package throws
        // ActivityNotFoundException and the loop moves on. Any other exception goes to execute's
        // catch.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try {
                launch(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(pkg))
                opened = true
                break
            } catch (e: ActivityNotFoundException) {
                // Ye package installed nahi, agla try karo.
            }
        }
        if (!opened) return Out("WhatsApp installed nahi hai", false)
        val svc = DevAccessibilityService.instance
        return if (svc != null) {
            // Sending is left to the accessibility service. Without it, the chat opens with the
            // text filled in but nothing is sent.
            svc.scheduleWhatsAppSend()
            Out("WhatsApp message bhej raha hu", true)
        } else {
            Out("WhatsApp chat khul gayi. Auto-send ke liye Accessibility on karo.", true)
        }
    }

    // --- helpers ---

    private fun service(block: (DevAccessibilityService) -> Out): Out {
        // When no service instance exists, a settings hint is returned and the block never runs.
        val svc = DevAccessibilityService.instance
            ?: return Out("Accessibility on nahi hai. Settings > Phone control me on karo.", false)
        return block(svc)
    }

    private fun launch(ctx: Context, intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started from a
        // non-Activity context, such as the application context used here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    private fun openApp(ctx: Context, name: String): Out {
        if (name.isBlank()) return Out("App ka naam nahi mila", false)
        // The spoken name is lowercased and trimmed, then mapped through aliases. For example,
        // "Insta" becomes "instagram".
        val want = aliases[name.lowercase().trim()] ?: name.lowercase().trim()
        val pm = ctx.packageManager
        val main = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
        )
        // Three passes run in order: exact label, label containing the name, then package name
        // containing the name with spaces removed. For example, "google pay" is checked as
        // "googlepay" against package names.
        val match = main.firstOrNull { it.loadLabel(pm).toString().lowercase() == want }
            ?: main.firstOrNull { it.loadLabel(pm).toString().lowercase().contains(want) }
            ?: main.firstOrNull { it.activityInfo.packageName.lowercase().contains(want.replace(" ", "")) }
        val pkg = match?.activityInfo?.packageName
            ?: return Out("'$name' app nahi mili", false)
        // An app can show in the launcher query yet still give no launch intent. That case gets
        // its own message.
        val intent = pm.getLaunchIntentForPackage(pkg)
            ?: return Out("'$name' khul nahi sakti", false)
        launch(ctx, intent)
        return Out("$name khol diya", true)
    }

    private fun mediaControl(ctx: Context, cmd: String): Out {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val c = cmd.lowercase().trim()
        // The first matching substring wins. So "play next" skips a track, and "playback" counts
        // as previous because "back" is checked before "play". "volume up" reaches the raise
        // branch only because none of the earlier words appear in it.
        return when {
            c.contains("next") -> { mediaControlKey(am, KeyEvent.KEYCODE_MEDIA_NEXT); Out("Agla gaana", false) }
            c.contains("prev") || c.contains("back") -> { mediaControlKey(am, KeyEvent.KEYCODE_MEDIA_PREVIOUS); Out("Pichla gaana", false) }
            c.contains("pause") || c.contains("stop") -> { mediaControlKey(am, KeyEvent.KEYCODE_MEDIA_PAUSE); Out("Pause", false) }
            c.contains("play") || c.contains("resume") -> { mediaControlKey(am, KeyEvent.KEYCODE_MEDIA_PLAY); Out("Play", false) }
            c.contains("up") || c.contains("louder") -> { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); Out("Volume badha diya", false) }
            c.contains("down") || c.contains("lower") || c.contains("kam") -> { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); Out("Volume kam kar diya", false) }
            else -> Out("Ye media command samajh nahi aaya: $cmd", false)
        }
    }

    private fun mediaControlKey(am: AudioManager, code: Int) {
        // A DOWN followed by an UP event with the same key code makes one complete press for the
        // active media session.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Resolve to a callable number. `numberArg` is used only if it has at least
     * 7 digits; otherwise the number is looked up from contacts by `contact`.
     * A 10-digit local number gets the stored country code prepended.
     */
    private fun resolveNumber(ctx: Context, store: DevStore, numberArg: String, contact: String): String? {
        // A number argument needs at least 7 digits to be trusted. Something like "12345" falls
        // through to a contact lookup by name.
        val looksLikeNumber = numberArg.count { it.isDigit() } >= 7
        val raw = if (looksLikeNumber) numberArg else lookupContact(ctx, contact)
        if (raw == null) return null
        // Only digits and "+" survive. A number that already starts with "+" is returned
        // unchanged.
        val digits = raw.filter { it.isDigit() || it == '+' }
        if (digits.startsWith("+")) return digits
        // Leading zeros are dropped, so "09876543210" becomes the 10-digit "9876543210". With a
        // stored country code of "+91", that gives "+919876543210". Cores of other lengths only
        // get "+" added, and anything under 7 digits returns null.
        val core = digits.trimStart('0')
        val n = if (core.length == 10) store.countryCode.value.filter { it.isDigit() } + core else core
        return if (n.length >= 7) "+$n" else null
    }

    private fun lookupContact(ctx: Context, name: String): String? {
        // A blank name or a missing READ_CONTACTS permission returns null, and resolveNumber
        // reports this as "not found".
        if (name.isBlank()) return null
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val cursor = ctx.contentResolver.query(
            uri,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
            arrayOf("%$name%"),
            null,
        ) ?: return null
        var first: String? = null
        var exact: String? = null
        // The loop remembers the first row's number and the first row whose display name equals
        // the query, ignoring case. The exact match is preferred, so "Ram" picks Ram over an
        // earlier Ramesh.
        cursor.use {
            while (it.moveToNext()) {
                val number = it.getString(0)
                val display = it.getString(1) ?: ""
                if (first == null) first = number
                if (exact == null && display.equals(name, ignoreCase = true)) exact = number
            }
        }
        return exact ?: first
    }

    /**
     * Keys are lowercase and trimmed, the same form openApp uses to look them up.
     */
    private val aliases = mapOf(
        "insta" to "instagram", "yt" to "youtube", "fb" to "facebook",
        "whats app" to "whatsapp", "wa" to "whatsapp", "gpay" to "google pay",
        "chrome browser" to "chrome",
    )
}
