/*
 * The call assistant. CallReceiver reports each phone state here: on ringing the call is logged
 * and, by the Calls screen's policy for saved or unknown numbers, left alone, offered to the owner
 * in a notification ("ask"), or answered by the assistant ("screen"). Once the line is off-hook
 * with the assistant in charge, a GeminiLive session in call mode talks to the caller through the
 * phone's speaker and mic, and each exchange is written to the call's CallEntry in data.CallLog.
 * An outbound call prepared by the call_talk tool is talked through the same way with its goal.
 * The owner can take the call over or cut it at any time; on idle the entry is closed. Everything
 * runs on the main thread (receiver, service commands, UI and GeminiLive callbacks).
 */
package com.taltenia.dev.voice

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.TelecomManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.taltenia.dev.CoreHolder
import com.taltenia.dev.data.CallEntry
import com.taltenia.dev.data.CallTurn
import com.taltenia.dev.data.Plans
import com.taltenia.dev.service.AssistantService
import org.json.JSONArray
import org.json.JSONObject

/** Call assistant: kaun call kar raha hai, Sarthi uthaye ya owner, aur poori baat ka record. */
object CallCenter {
    /** Notification actions; AssistantService forwards every "com.taltenia.dev.CALL…" action here. */
    private const val ACTION_SCREEN = "com.taltenia.dev.CALL_SCREEN"
    private const val ACTION_REJECT = "com.taltenia.dev.CALL_REJECT"
    private const val ACTION_HANDOVER = "com.taltenia.dev.CALL_HANDOVER"
    private const val CHANNEL = "sarthi_call"
    private const val NOTIF_ID = 78

    /** The call now ringing or connected (null between calls); the Calls screen's live card. */
    var current by mutableStateOf<CallEntry?>(null); private set
    /** True while the assistant is talking on a call. */
    var sessionRunning by mutableStateOf(false); private set

    private class Outbound(val number: String, val name: String, val goal: String, val at: Long)
    /** Set by call_talk just before dialling; used by the next off-hook within a minute. */
    private var outbound: Outbound? = null
    /** Goal of the connected outbound call (null for an incoming one). */
    private var goal: String? = null
    private var live: GeminiLive? = null
    private val main = Handler(Looper.getMainLooper())

    private fun pendingOutbound(): Outbound? =
        outbound?.takeIf { System.currentTimeMillis() - it.at < 60_000 }

    /** Whether the background service must stay up for a call. */
    fun keepAlive(): Boolean = current != null || sessionRunning || pendingOutbound() != null

    fun prepareOutbound(number: String, name: String, goal: String) {
        outbound = Outbound(number, name, goal, System.currentTimeMillis())
    }

    /**
     * A null number is skipped: Android sends RINGING once with and once without it, and the copy
     * with the number decides. Off, or without the Call Assistant plan, the phone rings as usual.
     */
    fun onRinging(ctx: Context, number: String?) {
        val core = CoreHolder.get(ctx)
        val s = core.store
        if (!s.callAssist.value || !s.allow(Plans.CALL)) return
        if (number == null || current != null) return
        val now = System.currentTimeMillis()
        val e = CallEntry(now, number, contactName(ctx, number), true, now)
        current = e
        core.callLog.add(e)
        val policy = if (e.name.isNotBlank()) s.callKnown.value else s.callUnknown.value
        when (policy) {
            "screen" -> answer(ctx)
            "ask" -> {
                if (s.callAnnounce.value) core.tts.speak("${e.title()} ka call aa raha hai")
                notify(ctx, "📞 ${e.title()} ka call", "Aap uthao, ya Sarthi se baat karao",
                    "🤖 Sarthi uthaye", ACTION_SCREEN)
            }
            else -> return      // "ignore": only logged
        }
        AssistantService.start(ctx)
    }

    fun onOffhook(ctx: Context) {
        val core = CoreHolder.get(ctx)
        val o = pendingOutbound()
        if (o != null && current == null) {
            outbound = null
            if (!core.store.allow(Plans.CALL)) return
            val now = System.currentTimeMillis()
            val e = CallEntry(now, o.number, o.name, false, now)
            e.handledBy = "sarthi"
            current = e; goal = o.goal
            core.callLog.add(e)
            startSession(ctx)
            return
        }
        val e = current ?: return
        if (e.handledBy == "sarthi") startSession(ctx)
        else if (e.handledBy == "pending") {
            // The owner picked up on the phone.
            e.handledBy = "owner"; cancelNotif(ctx); core.callLog.save()
        }
    }

    fun onIdle(ctx: Context) {
        val core = CoreHolder.get(ctx)
        stopSession()
        cancelNotif(ctx)
        val e = current ?: return
        current = null
        if (e.handledBy == "pending") e.handledBy = "missed"
        core.callLog.save()
        // call_talk reports back in the chat.
        if (goal != null && e.summary.isNotBlank()) core.chat.add("assistant", "📞 ${e.title()}: ${e.summary}")
        goal = null
    }

    /** The owner takes over the call the assistant is on. */
    fun handover(ctx: Context) {
        val e = current ?: return
        stopSession()
        e.handledBy = "owner"
        e.turns.add(CallTurn("system", "🙋 Owner ne call le li", System.currentTimeMillis()))
        CoreHolder.get(ctx).callLog.save()
        cancelNotif(ctx)
        speaker(ctx, CoreHolder.get(ctx).store.callSpeakerAfter.value)
    }

    /** Cut the call (ringing or connected). */
    @SuppressLint("MissingPermission")
    fun reject(ctx: Context) {
        val e = current
        stopSession()
        cancelNotif(ctx)
        if (e != null && e.handledBy == "pending") e.handledBy = "rejected"
        CoreHolder.get(ctx).callLog.save()
        if (Build.VERSION.SDK_INT >= 28 && granted(ctx, Manifest.permission.ANSWER_PHONE_CALLS)) {
            @Suppress("DEPRECATION") telecom(ctx).endCall()
        }
    }

    fun handleAction(ctx: Context, action: String) {
        when (action) {
            ACTION_SCREEN -> answer(ctx)
            ACTION_REJECT -> reject(ctx)
            ACTION_HANDOVER -> handover(ctx)
        }
    }

    /** The assistant picks up; the OFFHOOK that follows starts the talk. */
    @SuppressLint("MissingPermission")
    private fun answer(ctx: Context) {
        val e = current ?: return
        e.handledBy = "sarthi"
        CoreHolder.get(ctx).callLog.save()
        if (granted(ctx, Manifest.permission.ANSWER_PHONE_CALLS)) {
            @Suppress("DEPRECATION") telecom(ctx).acceptRingingCall()
        }
    }

    private fun startSession(ctx: Context) {
        val e = current ?: return
        if (live != null) return
        val core = CoreHolder.get(ctx)
        val s = core.store
        // The always-on mic would fight the call for the microphone; the watchdog brings it back.
        core.voice.end()
        // Android gives apps no call audio, so the assistant hears the caller on the loudspeaker.
        speaker(ctx, true)
        val me = s.assistantName.value
        val owner = s.userName.value.ifBlank { "owner" }
        val g = goal
        val rules = "Phone call par ho, isliye chhote aur saaf jawab do, jis bhasha me saamne wala " +
            "bole usi me. OTP, password, bank ya koi personal jaankari kabhi mat batao. Baat poori " +
            "hote hi note_call se verdict aur summary save karo, phir alvida bolkar end_call karo."
        val system = if (g == null)
            "Tum $me ho, $owner ki phone assistant. $owner abhi busy hain, isliye unka call tumne " +
                "uthaya hai (caller: ${e.title()}). Pucho ki kaun bol raha hai aur kis kaam se call " +
                "kiya, aur $owner ke liye message lo. Spam, sales, loan ya fraud call ho to " +
                "vinamrata se mana karo. $rules"
        else
            "Tum $me ho, $owner ki phone assistant. Tumne $owner ki taraf se ${e.title()} ko call " +
                "kiya hai. Kaam: $g. Pehle apna parichay do, phir ye kaam poora karo aur jo jawab " +
                "mile wo summary me likho. $rules"
        val cfg = LiveConfig(
            system = system,
            extraTools = callTools(),
            onlyExtra = true,
            toolHandler = { name, args -> callTool(ctx, name, args) },
            micSource = MediaRecorder.AudioSource.MIC,
            playUsage = if (s.callRoute.value == "call") AudioAttributes.USAGE_VOICE_COMMUNICATION
                else AudioAttributes.USAGE_MEDIA,
            callMode = true,
            opening = if (g == null) "(Call connect ho gaya. Caller ko namaste karke apna parichay do aur pucho ki kaun bol rahe hain.)"
                else "(Call connect ho gaya. Namaste karke apna parichay do aur kaam ki baat shuru karo.)",
            onTranscript = { role, text ->
                e.turns.add(CallTurn(role, text, System.currentTimeMillis()))
                core.callLog.save()
            },
        )
        sessionRunning = true
        notify(ctx, "🤖 Sarthi baat kar raha hai", e.title(), "🙋 Main baat karunga", ACTION_HANDOVER)
        live = GeminiLive(ctx.applicationContext, core, liveCb, cfg).also { it.start() }
    }

    private fun stopSession() {
        live?.stop(); live = null
        sessionRunning = false
    }

    private val liveCb = object : GeminiLive.Callback {
        override fun onState(state: VState) {}
        override fun onLevel(level: Float) {}
        override fun onPartial(text: String) {}
        override fun onError(message: String, connected: Boolean) {
            current?.turns?.add(CallTurn("system", "⚠️ Sarthi baat nahi kar paya: $message", System.currentTimeMillis()))
            stopSession()
        }
        override fun onLeaveApp() {}
    }

    private fun callTools(): JSONArray {
        fun fn(name: String, desc: String, vararg props: Pair<String, String>): JSONObject {
            val o = JSONObject().put("name", name).put("description", desc)
            if (props.isNotEmpty()) {
                val p = JSONObject()
                for ((k, d) in props) p.put(k, JSONObject().put("type", "STRING").put("description", d))
                o.put("parameters", JSONObject().put("type", "OBJECT").put("properties", p))
            }
            return o
        }
        return JSONArray()
            .put(fn("note_call", "Save what this call was about for the owner",
                "verdict" to "spam, important or normal",
                "summary" to "One or two lines for the owner: who called, why, any message"))
            .put(fn("end_call", "Hang up the call after saying goodbye"))
    }

    private fun callTool(ctx: Context, name: String, args: Map<String, String>): String? {
        val e = current ?: return "no call"
        return when (name) {
            "note_call" -> {
                e.verdict = args["verdict"].orEmpty().trim().lowercase()
                e.summary = args["summary"].orEmpty().trim()
                CoreHolder.get(ctx).callLog.save()
                "saved"
            }
            "end_call" -> {
                // Leave time for the goodbye to be heard.
                main.postDelayed({ if (current === e) reject(ctx) }, 4000)
                "call will end in a few seconds"
            }
            else -> null
        }
    }

    private fun contactName(ctx: Context, number: String): String {
        if (number.isBlank() || !granted(ctx, Manifest.permission.READ_CONTACTS)) return ""
        return try {
            ctx.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }.orEmpty()
        } catch (_: Exception) { "" }
    }

    private fun notify(ctx: Context, title: String, text: String, label: String, action: String) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Sarthi calls", NotificationManager.IMPORTANCE_HIGH))
            val flag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            fun act(code: Int, a: String) = PendingIntent.getService(ctx, code,
                Intent(ctx, AssistantService::class.java).setAction(a), flag)
            val n = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title).setContentText(text)
                .addAction(Notification.Action.Builder(null, label, act(10, action)).build())
                .addAction(Notification.Action.Builder(null, "✂️ Cut karo", act(11, ACTION_REJECT)).build())
                .build()
            nm.notify(NOTIF_ID, n)
        } catch (_: Exception) {}
    }

    private fun cancelNotif(ctx: Context) {
        try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID) } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    private fun speaker(ctx: Context, on: Boolean) {
        try { (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = on } catch (_: Exception) {}
    }

    private fun telecom(ctx: Context) = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

    private fun granted(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
}
