/*
 * Renders the planner screen: a spoken-style briefing, a switch and hour choice for a daily
 * briefing notification, calendar events for the coming week with a small add-event form, and a
 * priority task list. Every read goes through Planner and is cached with remember, keyed on a
 * local rev counter that each write or permission result increments, plus the caller's tick for
 * the briefing and calendar reads. Writes always go through Planner first and then bump rev, so
 * the cached lists are read again on the next recomposition.
 */
package com.taltenia.dev.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.Planner
import kotlin.text.isNotBlank

/**
 * Pill-shaped toggle used for hour, day and priority choices: the selected state gets the accent
 * fill with dark text, otherwise a 0.8f glass background with muted text. The clip comes before
 * the background and the clickable, so both the fill and the touch area keep the rounded shape,
 * and the padding sits inside the tap target.
 */
@Composable
fun Chip(text: String, on: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        text,
        Modifier
            .clip(shape)
            .then(if (on) Modifier.accentFill(shape) else Modifier.glass(shape, 0.8f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (on) Color(0xFF12082B) else DevColors.muted,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun PlannerScreen(core: DevCore, tick: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val s = core.store
    // Refresh counter: it is never shown, and its only job is to be a remember key so the Planner
    // reads below recompute after a change.
    var rev by remember { mutableStateOf(0) }

    // The callback ignores which permissions were granted and only bumps rev, so calOk and the
    // event list are read again whether the user allowed or denied.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { rev++ }

    val calOk = remember(rev, tick) { Planner.canRead(ctx) }
    val brief = remember(rev, tick) { Planner.briefing(ctx, s.userName.value.trim()) }
    // Also keyed on calOk so the list is read again once calendar access changes; the window runs
    // from dayStart(0) to dayStart(7), matching the "agle 7 din" label.
    val evs = remember(rev, tick, calOk) {
        Planner.events(ctx, Planner.dayStart(0), Planner.dayStart(7))
    }
    // Keyed only on rev, so a new tick does not reload tasks. Open tasks sort before done ones
    // (false before true), then by pri ascending, then id; an open pri 3 task therefore lists
    // above a done pri 1 task.
    val tasks = remember(rev) { Planner.tasks(ctx).sortedWith(compareBy({ it.done }, { it.pri }, { it.id })) }

    var newTask by remember { mutableStateOf("") }
    // Priority for the next new task: 1, 2 or 3, matching the three chips below, with 1 as the
    // default.
    var pri by remember { mutableStateOf(1) }
    var evTitle by remember { mutableStateOf("") }
    // Holds one of "aaj", "kal" or "parso", passed as-is to Planner.addEvent.
    var evDay by remember { mutableStateOf("aaj") }
    var evTime by remember { mutableStateOf("09:00") }
    var evMsg by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    ) {
        ScreenHeader("📅 Planner", onBack, "Briefing, calendar aur priority tasks")

        // ---- Briefing ----
        GlassCard {
            Text("☀️ Aaj ka briefing", fontWeight = FontWeight.Bold, fontSize = 14.sp, color = DevColors.cyan)
            Spacer(Modifier.height(6.dp))
            Text(brief, fontSize = 14.sp, color = DevColors.text)
            Spacer(Modifier.height(6.dp))
            Text("Bol kar bhi: \"Sarthi, good morning\" ya \"aaj ka briefing sunao\".",
                fontSize = 11.sp, color = DevColors.muted)
        }
        Spacer(Modifier.height(8.dp))
        SwitchRow("🔔", "Roz subah briefing notification",
            "Har din tay samay par aaj ke events aur tasks ki notification",
            s.briefingOn.value) {
            // Planner.schedule is called right after every change to briefingOn, and again at 106
            // for briefingHour, so the notification follows the stored setting.
            s.briefingOn.update(it); Planner.schedule(ctx)
        }
        if (s.briefingOn.value) {
            Row(Modifier.padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Hours are kept as strings, and a chip is highlighted only when the stored value
                // equals its string exactly.
                listOf("6", "7", "8", "9").forEach { h ->
                    Chip("$h baje", s.briefingHour.value == h) {
                        s.briefingHour.update(h); Planner.schedule(ctx)
                    }
                }
            }
        }

        // ---- Calendar ----
        SectionLabel("Calendar (agle 7 din)")
        if (!calOk) {
            SettingRow("📆", "Calendar jodo",
                "Phone ke calendar (Google Calendar sab) ke events padhne ke liye",
                "Allow", DevColors.warn) {
                // Both read and write calendar permissions are requested together, because this
                // same section also adds events.
                launcher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
            }
        } else {
            if (evs.isEmpty())
                Text("Agle 7 din koi event nahi.", fontSize = 13.sp, color = DevColors.muted)
            evs.forEach { ev ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp)
                        .glass(RoundedCornerShape(16.dp), 0.8f)
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("📌", fontSize = 18.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(Planner.evLine(ev, true), fontSize = 13.sp, color = DevColors.text)
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(evTitle, { evTitle = it }, Modifier.fillMaxWidth(),
                singleLine = true, label = { Text("Naya event — title") })
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Chip("Aaj", evDay == "aaj") { evDay = "aaj" }
                Chip("Kal", evDay == "kal") { evDay = "kal" }
                Chip("Parso", evDay == "parso") { evDay = "parso" }
                // Input is cut to five characters to fit an "HH:MM" time, so typing "09:000"
                // leaves "09:00". The format itself is not checked here.
                OutlinedTextField(evTime, { evTime = it.take(5) },
                    Modifier.width(100.dp), singleLine = true,
                    label = { Text("Samay") })
            }
            Spacer(Modifier.height(6.dp))
            PrimaryButton("➕  Calendar me jodo") {
                // The duration is passed as the string "60". The returned text is shown below, and
                // the title is cleared only when it starts with "Calendar me jod", so this check
                // depends on the wording Planner returns.
                evMsg = Planner.addEvent(ctx, evTitle, evDay, evTime, "60")
                if (evMsg.startsWith("Calendar me jod")) evTitle = ""
                rev++
            }
            if (evMsg.isNotBlank())
                Text(evMsg, fontSize = 12.sp, color = DevColors.muted,
                    modifier = Modifier.padding(top = 4.dp))
        }

        // ---- Tasks ----
        SectionLabel("Priority tasks")
        OutlinedTextField(newTask, { newTask = it }, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Naya task…") })
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            Chip("🔴 Zaroori", pri == 1) { pri = 1 }
            Chip("🟡 Normal", pri == 2) { pri = 2 }
            Chip("🟢 Kam", pri == 3) { pri = 3 }
        }
        Spacer(Modifier.height(6.dp))
        PrimaryButton("➕  Task jodo") {
            // Blank input is ignored, and the field is cleared only after a task is actually
            // added.
            if (newTask.isNotBlank()) { Planner.addTask(ctx, newTask, pri.toString()); newTask = ""; rev++ }
        }
        Spacer(Modifier.height(6.dp))
        if (tasks.isEmpty())
            Text("Abhi koi task nahi.", fontSize = 13.sp, color = DevColors.muted)
        // Tapping a row toggles its done state. The trash icon has its own clickable, which
        // handles its own taps, so removing a task does not also toggle it.
        tasks.forEach { t ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .glass(RoundedCornerShape(16.dp), 0.8f)
                    .clickable { Planner.toggle(ctx, t.id); rev++ }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A done task always shows the tick, whatever its priority; any pri other than 1
                // or 3 falls through to yellow.
                val mark = when {
                    t.done -> "✅"
                    t.pri == 1 -> "🔴"
                    t.pri == 3 -> "🟢"
                    else -> "🟡"
                }
                Text(mark, fontSize = 18.sp)
                Spacer(Modifier.width(10.dp))
                // weight(1f) lets the text take the leftover width, which keeps the trash icon
                // pinned at the row's end.
                Text(t.text, fontSize = 14.sp,
                    color = if (t.done) DevColors.muted else DevColors.text,
                    textDecoration = if (t.done) TextDecoration.LineThrough else null,
                    modifier = Modifier.weight(1f))
                Text("🗑", fontSize = 16.sp, modifier = Modifier
                    .clickable { Planner.remove(ctx, t.id); rev++ }
                    .padding(6.dp))
            }
        }
        // Shown only while at least one task is done; it clears all done tasks at once, then bumps
        // rev.
        if (tasks.any { it.done })
            Text("Ho chuke hatao", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = DevColors.bad,
                modifier = Modifier
                    .clickable { Planner.clearDone(ctx); rev++ }
                    .padding(8.dp))

        // Empty space at the bottom so the last row can scroll clear of the screen edge.
        Spacer(Modifier.height(30.dp))
    }
}
