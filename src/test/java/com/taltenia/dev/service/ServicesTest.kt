package com.taltenia.dev.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.taltenia.dev.CoreHolder
import com.taltenia.dev.data.Planner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The foreground service that Always-On keeps up, and the daily briefing alarm. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    // A core from an earlier test would hold that test's preferences.
    private val core = CoreHolder.run { release(); get(app) }

    init {
        // A call_talk in another test leaves its outbound call pending for a minute, which would keep the service up.
        com.taltenia.dev.voice.CallCenter::class.java.getDeclaredField("outbound").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun alwaysOnRunsTheForegroundServiceUntilItsNotificationStopsIt() {
        AssistantService.set(app, core, true)
        val started = shadowOf(app).nextStartedService
        val on = Robolectric.buildService(AssistantService::class.java, started).create().startCommand(0, 1)
        val svc = shadowOf(on.get())
        assertTrue(AssistantService.running)
        assertEquals("Sarthi sun raha hai", svc.lastForegroundNotification.extras.getString("android.title"))
        assertFalse(core.voice.userPaused)
        // The notification's "Band karo" turns Always-On off and stops the service.
        val stop = svc.lastForegroundNotification.actions.single { it.title == "Band karo" }.actionIntent
        on.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        assertFalse(core.store.alwaysOn.value)
        assertTrue(svc.isStoppedBySelf)
        on.destroy()
        assertFalse(AssistantService.running)
        // Switching Always-On off from the app stops it too.
        AssistantService.set(app, core, false)
        assertEquals(AssistantService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The touch guard still needs it when Always-On goes off.
        core.store.guardOn.update(true)
        AssistantService.set(app, core, false)
        assertEquals(null, shadowOf(app).nextStoppedService)
    }

    @Test
    fun theBriefingAlarmNotifiesAtTheSetHourAndReArms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        core.store.briefingHour.update("6")
        Planner.addTask(app, "Dawai lena", "1")
        Planner.schedule(app)
        val alarm = alarms.peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        alarms.fireAlarm(alarm); shadowOf(Looper.getMainLooper()).idle()
        val n = notes.allNotifications.single()
        assertEquals("Aaj ka briefing", n.extras.getString("android.title"))
        assertTrue(n.extras.getString("android.text")!!.endsWith("1 task baaki: Dawai lena."))
        assertEquals(alarm.triggerAtTime, alarms.scheduledAlarms.single().triggerAtTime)
        // Switched off: the alarm tells nothing and is not armed again.
        core.store.briefingOn.update(false)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, notes.allNotifications.size)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // A plain boot-style broadcast re-arms once it is on again.
        core.store.briefingOn.update(true)
        BriefingReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
