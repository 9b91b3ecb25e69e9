/*
 * Tests Planner's events and tasks, both directly and through ActionExecutor, against a fake
 * calendar provider registered under the calendar authority. Inserted events go into the
 * provider's list. They are read back filtered by the time window in the query URI, so the day
 * labels and times checked are exactly what Planner wrote. The second test drives the Planner
 * screen through the Ui helper. It checks tasks in Planner's storage and the alarm that the chosen
 * briefing hour schedules.
 */
package com.taltenia.dev.data

import android.Manifest
import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Events
import com.taltenia.dev.Ui
import com.taltenia.dev.ai.DevAction
import com.taltenia.dev.control.ActionExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Planner's days, times, priority order and briefing, and the Planner screen over them. */
@RunWith(RobolectricTestRunner::class)
class PlannerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs one action with a new DevStore on each call and returns only the result's message text.
     */
    private fun act(type: String, vararg p: Pair<String, String>) =
        ActionExecutor.execute(app, DevStore(app), DevAction(type, mapOf(*p))).message

    /** The phone's calendar: one calendar, its events, and their instances in a time window. */
    class PhoneCalendar : ContentProvider() {
        private val events = ArrayList<ContentValues>()
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            // The window's end is exclusive. Matching events are returned sorted by start time,
            // whatever order they were inserted in.
            if (u.pathSegments[0] == "calendars") addRow(arrayOf(1L))
            else events.filter { it.getAsLong(Events.DTSTART) in u.pathSegments[2].toLong() until u.pathSegments[3].toLong() }
                .sortedBy { it.getAsLong(Events.DTSTART) }
                .forEach { addRow(arrayOf(it.getAsString(Events.TITLE), it.getAsLong(Events.DTSTART), it.getAsLong(Events.DTEND), 0)) }
        }
        /**
         * The new row id is the list size after adding, so ids run 1, 2, 3 in insertion order.
         */
        override fun insert(u: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(u, events.apply { add(v!!) }.size.toLong())
        override fun getType(u: Uri): String? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun calendar() {
        // Registers the fake and grants both calendar permissions. The permission-failure checks
        // run before this call.
        Robolectric.setupContentProvider(PhoneCalendar::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    @Test
    fun eventsLandOnTheirDayAndTimeAndTheBriefingTellsThemWithTheMostUrgentTasks() {
        // No calendar permission is granted yet, so adding and listing both return the same
        // refusal.
        assertEquals("Calendar ki permission nahi hai. Planner me 'Calendar jodo' dabao.", Planner.addEvent(app, "Gym", "kal", "", ""))
        assertEquals("Calendar ki permission nahi hai. Planner me 'Calendar jodo' dabao.", Planner.calendarText(app, 1))
        calendar()
        // A title of only spaces is refused.
        assertEquals("Event ka naam batao", Planner.addEvent(app, " ", "kal", "", ""))
        // A days value that isn't a number is still answered, as a listing of an empty calendar.
        assertEquals("Aaj calendar me kuch nahi hai", act("calendar_today", "days" to "kuch"))
        // "tomorrow" is accepted and labelled Kal, and an event with no time gets 09:00.
        assertEquals("Calendar me jod diya: Kal 09:00 Gym", act("add_event", "title" to "Gym", "date" to "tomorrow"))
        // Days past tomorrow are labelled with the US-locale "EEE d MMM" form of
        // Planner.dayStart(2). The expected text is built the same way.
        val parso = SimpleDateFormat("EEE d MMM", Locale.US).format(Planner.dayStart(2))
        // The time "18:5" comes back padded as 18:05.
        assertEquals("Calendar me jod diya: $parso 18:05 Party", Planner.addEvent(app, "Party", "parso", "18:5", "120"))
        val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Planner.dayStart(2))
        // An ISO yyyy-MM-dd date lands on the same day as "parso".
        assertEquals("Calendar me jod diya: $parso 07:00 Yoga", act("add_event", "title" to "Yoga", "date" to iso, "time" to "07:00"))
        // 23:59 is today's last minute, so it is still inside the one-day window.
        Planner.addEvent(app, "Late call", "aaj", "23:59", "")
        assertEquals("23:59 Late call", Planner.calendarText(app, 1))
        // Over three days, each day's events come in start order: Yoga at 07:00 before Party at
        // 18:05, although Party was added first.
        assertEquals(listOf("Aaj 23:59 Late call", "Kal 09:00 Gym", "$parso 07:00 Yoga", "$parso 18:05 Party"), act("calendar_today", "days" to "3").lines())

        Planner.addTask(app, "Kapde", "3")
        Planner.addTask(app, "Bijli bill", "9")
        Planner.addTask(app, "Dawai", "1")
        Planner.addTask(app, "Chhutti form", "2")
        // doneTask matches part of a task's text: "form" marks "Chhutti form" done, and the
        // briefing then lists three tasks.
        Planner.doneTask(app, "form")
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The greeting depends on the device hour (before 12, before 17, or later), so the
        // expected text uses the same rule.
        val hello = if (hour < 12) "Good morning" else if (hour < 17) "Namaste" else "Good evening"
        // The name is stored with outer spaces, and the briefing shows it trimmed.
        DevStore(app).userName.update(" Asha ")
        assertEquals("$hello Asha! Aaj 1 event: 23:59 Late call. 3 task baaki: Dawai, Bijli bill, Kapde.", act("briefing"))
    }

    @Test
    fun plannerScreenAddsCompletesAndRemovesTasksAndEventsAndSetsTheBriefingHour() {
        calendar()
        val ui = Ui()
        ui.click("📅"); ui.waitFor("the planner") { ui.shows("Aaj ka briefing") }
        // Each task gets a priority button before it is added. The one given the red button is
        // listed first, although it was added second.
        ui.type("Naya task…", "Doodh lana"); ui.click("🟢 Kam"); ui.click("Task jodo")
        ui.type("Naya task…", "Bill bharna"); ui.click("🔴 Zaroori"); ui.click("Task jodo")
        assertTrue(ui.shows("2 task baaki: Bill bharna, Doodh lana."))
        // Clicking a task's text marks it done in storage. The next two clicks clear the done task
        // and then delete the remaining one, leaving storage empty.
        ui.click("Bill bharna", exact = true)
        assertEquals(listOf(true), Planner.tasks(app).filter { it.text == "Bill bharna" }.map { it.done })
        ui.click("Ho chuke hatao")
        ui.click("🗑")
        assertTrue(Planner.tasks(app).isEmpty())
        assertTrue(ui.shows("Abhi koi task nahi."))

        // The Kal chip picks tomorrow. The new event appears both in the status message and in the
        // event list.
        ui.type("Naya event — title", "Dentist"); ui.click("Kal", exact = true); ui.type("Samay", "10:30")
        ui.click("Calendar me jodo")
        assertTrue(ui.shows("Calendar me jod diya: Kal 10:30 Dentist"))
        assertTrue(ui.texts().contains("Kal 10:30 Dentist"))

        // Picking an hour stores it and schedules exactly one alarm, set to fire at that local
        // hour. The toggle then hides the hour choices and cancels the alarm.
        ui.click("8 baje")
        assertEquals("8", ui.core.store.briefingHour.value)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(8, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
        ui.toggle()
        assertFalse(ui.shows("8 baje"))
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }
}
