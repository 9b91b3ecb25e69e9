/*
 * Runs the assistant as a foreground service that keeps always-on listening, the touch guard and
 * call sessions alive in the background. Callers use the companion's start, set and stop.
 * onStartCommand handles the stop and guard-off notification actions, promotes the service to the
 * foreground and takes a partial wake lock. It then syncs the guard, the briefing alarm and the
 * edge light, and restarts the watchdog. The watchdog ticks on the main looper, stops the service
 * once nothing needs it, refreshes the notification text and restarts the mic. A screen receiver
 * registered in onCreate puts the voice into standby on screen-off, and onDestroy releases the
 * lock, receiver, guard and edge light.
 */
package com.taltenia.dev.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.content.ContextCompat

import com.taltenia.dev.CoreHolder
import com.taltenia.dev.DevCore

class AssistantService : Service() {

    companion object {
        /**
         * Shared by startForeground and every later notify call, so status updates replace the
         * same notification instead of adding new ones.
         */
        private const val NOTIF_ID = 77
        private const val CHANNEL = "sarthi_bg"
        const val ACTION_STOP = "com.taltenia.dev.STOP"
        const val ACTION_GUARD_OFF = "com.taltenia.dev.GUARD_OFF"
        @Volatile var running = false

        fun start(ctx: Context) {
            val i = Intent(ctx, AssistantService::class.java)
            // startForegroundService obliges the service to call startForeground soon after, which
            // onStartCommand does unless it stops early on a stop or guard-off action.
            ContextCompat.startForegroundService(ctx, i)
        }

        /** Turns always-on listening on or off and starts or stops the service to match. */
        fun set(ctx: Context, core: DevCore, on: Boolean) {
            if (on) {
                core.store.alwaysOn.update(true)
                // Clears a manual pause so the watchdog's next tick is allowed to restart the mic.
                core.voice.userPaused = false
                start(ctx)
            } else {
                core.store.alwaysOn.update(false)
                core.voice.stopByUser()
                // The touch guard and a live call each still keep the service alive.
                if (!needed(core)) stop(ctx)
            }
        }

        /** Always-on, the touch guard and a live call each keep the foreground service alive. */
        private fun needed(core: DevCore) =
            core.store.alwaysOn.value || core.store.guardOn.value || com.taltenia.dev.voice.CallCenter.keepAlive()

        fun stop(ctx: Context) {
            // Leads to onDestroy, which releases the wake lock and ends the voice only if
            // always-on is off.
            ctx.stopService(Intent(ctx, AssistantService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Main-looper handler: the watchdog and its reposts run on the UI thread, and onDestroy clears
     * every pending post through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling tick started by onStartCommand. It reposts itself after 4 s when it leaves
     * the status alone and after 6 s after a full pass. It stops only when it calls stopSelf or
     * when onDestroy clears the handler.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            val core = CoreHolder.get(applicationContext)
            // Re-sync the edge light with the current settings.
            EdgeLight.update(applicationContext)
            // Stop only when every background feature is off: always-on, the guard
            // and a live call each keep the foreground service alive.
            if (!needed(core)) {
                // Returning without a repost ends the loop, and onDestroy then cleans up.
                stopSelf(); return
            }
            // Always-on is off or a call session is running.
            if (!core.store.alwaysOn.value || com.taltenia.dev.voice.CallCenter.sessionRunning) {
                // Keep ticking with the status untouched.
                handler.postDelayed(this, 4000); return
            }

            // Human-readable listening state shown in the notification.
            val st = when {
                com.taltenia.dev.voice.CallCenter.sessionRunning -> "Call par baat chal rahi hai"
                // Standby is checked before active, so a mic that reports both shows the wake code
                // from wakeEffective.
                core.voice.standby ->
                    "Standby: code \"${core.store.wakeEffective()}\" bolo"
                core.voice.active -> "Sun raha hu… bolo"
                core.voice.error != null -> "Mic problem: ${core.voice.error}"
                else -> "Mic shuru ho raha hai…"
            }
            // lastText starts empty, so the first full tick always posts; later ticks post only
            // when the text changes, for example from standby to active.
            if (st != lastText) {
                lastText = st
                @Suppress("DEPRECATION")
                try {
                    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Reusing NOTIF_ID replaces the foreground notification in place; failures are
                    // ignored so the tick still reschedules.
                    nm.notify(NOTIF_ID, buildNotification(st))
                } catch (_: Exception) {}
            }

            // Rechecked each tick because the user can grant or revoke the permission while the
            // service runs.
            val granted = ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            // Restarts listening only when the mic is inactive and not paused by the user;
            // applyVoiceSettings runs first so the restarted mic uses the current settings.
            if (granted && !core.voice.active && !core.voice.userPaused) {
                core.applyVoiceSettings()
                core.voice.start()
            }
            handler.postDelayed(this, 6000)
        }
    }

    /**
     * Last status posted by the watchdog, compared before each notify to skip redundant updates.
     */
    private var lastText: String = ""
    /**
     * Held from the first onStartCommand until onDestroy; null means no lock is held yet.
     */
    private var wake: PowerManager.WakeLock? = null

    // Puts the voice into standby and hides the edge light when the screen turns
    // off; restores the edge light when it turns on again.
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.action == Intent.ACTION_SCREEN_OFF) {
                // Screen off: drop into standby.
                val core = CoreHolder.get(applicationContext)
                core.voice.updateStandby(true)
                EdgeLight.hide(applicationContext)
            } else if (i.action == Intent.ACTION_SCREEN_ON) {
                EdgeLight.update(applicationContext)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Dynamic: must be registered in code for SCREEN_ON/OFF to reach a service.
        try {
            val f = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }
            // A registration failure is swallowed, leaving the service running without
            // screen-based standby; the matching unregister in onDestroy is guarded the same way.
            registerReceiver(screenReceiver, f)
        } catch (_: Exception) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val core = CoreHolder.get(applicationContext)
        // The notification's stop action clears always-on and the voice before stopping, and
        // START_NOT_STICKY keeps the system from recreating the service.
        if (intent?.action == ACTION_STOP) {
            core.store.alwaysOn.update(false)
            core.voice.stopByUser()
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_GUARD_OFF) {
            // Touch Guard only: drop the guard but keep the service alive if
            // always-on or an active call still needs it.
            Guard.stop(applicationContext)
            if (!needed(core)) {
                stopSelf()
                return START_NOT_STICKY
            }
        }

        // MUST call startForeground(); crash-proof in case of an OS denial.
        try {
            val notif = buildNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Declare the foreground service types matching the granted permissions.
                var fgType = 0
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED)
                    fgType = fgType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)
                    fgType = fgType or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                // Never declare no type; fall back to the microphone type.
                if (fgType == 0) fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                startForeground(NOTIF_ID, notif, fgType)
            } else {
                startForeground(NOTIF_ID, notif)
            }
            // The notification now shows the default text, so the watchdog's next tick posts its
            // status again.
            lastText = ""
        } catch (e: Exception) {
            // If the OS refuses the foreground start, always-on is switched off so the stored
            // setting matches a service that is not running.
            core.store.alwaysOn.update(false)
            stopSelf()
            return START_NOT_STICKY
        }
        // Keep the CPU awake while listening. Released in onDestroy.
        if (wake == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The null check makes repeated start commands reuse one lock, and with reference
            // counting off a single release in onDestroy frees it.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sarthi:listen")
                .apply { setReferenceCounted(false); acquire() }
        }
        // Set only after the foreground start has succeeded.
        running = true
        // Sync the touch guard with the stored setting.
        Guard.sync(applicationContext)
        // (Re)arm the daily briefing alarm.
        com.taltenia.dev.data.Planner.schedule(applicationContext)
        // Restore the edge light.
        EdgeLight.update(applicationContext)

        // Call actions go to CallCenter; otherwise unpause the always-on mic.
        val action = intent?.action
        // Any action with this prefix is forwarded whole to CallCenter.
        if (action != null && action.startsWith("com.taltenia.dev.CALL")) {
            com.taltenia.dev.voice.CallCenter.handleAction(applicationContext, action)
        } else if (core.store.alwaysOn.value) {
            core.voice.userPaused = false
        }
        // Removing first means repeated start commands never run two watchdog loops at once.
        handler.removeCallbacks(watchdog)
        handler.post(watchdog)
        return START_STICKY
    }

    /**
     * Creating the channel on every build does not duplicate it, because re-creating a channel
     * with an existing id reuses that channel.
     */
    private fun buildNotification(text: String = "Bolo, main ready hu. Band karne ke liye dabao."): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Sarthi background", NotificationManager.IMPORTANCE_LOW)
        )
        // PendingIntents must declare their mutability on Android 12+ (API 31+).
        val flag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Request codes 0, 1 and 2 keep the three PendingIntents apart, and FLAG_UPDATE_CURRENT
        // refreshes them on each rebuild.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, com.taltenia.dev.MainActivity::class.java), flag)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, AssistantService::class.java).setAction(ACTION_STOP), flag)
        // Dedicated GUARD_OFF intent: turns only the touch guard off and keeps the
        // background service alive when something else still needs it (STOP would kill it).
        val guardOn = CoreHolder.get(applicationContext).store.guardOn.value
        val goff = PendingIntent.getService(this, 2,
            Intent(this, AssistantService::class.java).setAction(ACTION_GUARD_OFF), flag)
        // guardOn replaces both title and text, so the watchdog's status text is hidden while the
        // guard is on; the guard-off action is added only in that state.
        val b = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(if (guardOn) "Sarthi: Touch Guard ON \uD83D\uDEE1"
                             else "Sarthi sun raha hai")
            .setContentText(if (guardOn) "Koi chhuega ya uthayega to photo aayegi"
                            else text)
            .setContentIntent(open).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Band karo", stop).build())
        if (guardOn) {
            b.addAction(Notification.Action.Builder(null, "Guard band karo", goff).build())
        }
        return b.build()
    }

    override fun onDestroy() {
        // Clears every pending watchdog post so no tick fires after the service is gone.
        handler.removeCallbacksAndMessages(null)
        try { wake?.release() } catch (_: Exception) {}
        wake = null
        running = false
        try { unregisterReceiver(screenReceiver) } catch (_: Exception) {}
        Guard.detach(applicationContext)
        EdgeLight.hide(applicationContext)
        val core = CoreHolder.get(applicationContext)
        // While always-on is still set, the voice is not ended here; only the service's own
        // resources are released.
        if (!core.store.alwaysOn.value) core.voice.end()
        super.onDestroy()
    }
}
