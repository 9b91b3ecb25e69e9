/*
 * Shows a scrollable screen of call-handling settings, a live-call card and the call history. The
 * settings card writes each toggle and chip choice straight into fields on core.store through
 * update. The live card appears only while CallCenter.current is non-null. The history list reads
 * core.callLog.entries. Permission state is recomputed only when the caller changes tick, so the
 * host must change tick after a permission result for the screen to see the new state; the only
 * local UI state is which history row is expanded.
 */
package com.taltenia.dev.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.CallEntry
import com.taltenia.dev.voice.CallCenter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These are checked together, and granted is true only if every one is held, so a single denial
 * keeps the permission button visible; the switch and the button both request this whole array.
 */
private val CALL_PERMS = arrayOf(
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
    Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS,
    Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
)

@Composable
fun CallsScreen(core: DevCore, tick: Int, requestPerms: (Array<String>) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val s = core.store
    // Keyed on tick so the check runs again when the host changes tick; without the key the first
    // result would stay cached and a grant made in the system dialog would not show.
    val granted = remember(tick) {
        CALL_PERMS.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
    }
    // Holds the id of the one expanded history row, or null when all rows are collapsed; only one
    // row can be open because each row compares its own id to this single value.
    var open by remember { mutableStateOf<Long?>(null) }
    // Remembered so the formatter is built once, not on every recomposition; it uses the device
    // locale, and hh with a gives a 12-hour clock with an AM/PM marker.
    val fmt = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()) }
    // Read on each recomposition; the live card below is drawn only while this is non-null.
    val live = CallCenter.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        ScreenHeader("Call assistant", onBack, "Kaun call kar raha hai, kya baat hui — sab yaha")

        GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("📞 Call assistant", color = DevColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Call aate hi bataye ki kiska call hai, aap uthao ya Sarthi. Spam par Sarthi khud baat karke cut kare.",
                        color = DevColors.muted, fontSize = 12.sp,
                    )
                }
                // Switching on stores true first and then, only if some permission is missing,
                // requests all of them; switching off never requests anything.
                Switch(
                    checked = s.callAssist.value,
                    onCheckedChange = { on ->
                        s.callAssist.update(on)
                        if (on && !granted) requestPerms(CALL_PERMS)
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = DevColors.cyan,
                    ),
                )
            }

            if (!granted) {
                Spacer(Modifier.height(10.dp))
                PrimaryButton("🔐  Phone permissions do", onClick = { requestPerms(CALL_PERMS) })
            }

            Spacer(Modifier.height(12.dp))
            Text("Saved contact ka call", color = DevColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each chip group is a single choice: a chip shows as selected when the stored
                // string equals its code, and tapping it writes that code. A stored value that
                // matches no code leaves every chip in the group unselected.
                CallsChip("Mujhse pucho", s.callKnown.value == "ask") { s.callKnown.update("ask") }
                CallsChip("Kuch mat karo", s.callKnown.value == "ignore") { s.callKnown.update("ignore") }
            }

            Spacer(Modifier.height(10.dp))
            Text("Anjaan number ka call", color = DevColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            // This row scrolls sideways because its three chips, one with a long label, may not
            // fit the screen width.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            ) {
                CallsChip("Mujhse pucho", s.callUnknown.value == "ask") { s.callUnknown.update("ask") }
                CallsChip("Sarthi khud uthaye (bina pooche)", s.callUnknown.value == "screen") { s.callUnknown.update("screen") }
                CallsChip("Kuch mat karo", s.callUnknown.value == "ignore") { s.callUnknown.update("ignore") }
            }

            Spacer(Modifier.height(10.dp))
            Text("Owner ko call dene ke baad", color = DevColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Backed by a boolean, so exactly one of these two chips is selected at any time.
                CallsChip("Speaker ON (hands-free)", s.callSpeakerAfter.value) { s.callSpeakerAfter.update(true) }
                CallsChip("Kaan wala speaker", !s.callSpeakerAfter.value) { s.callSpeakerAfter.update(false) }
            }

            Spacer(Modifier.height(10.dp))
            Text(
                "Sarthi ki awaaz call me jaye (agar samne wala na sune to dusra try karo)",
                color = DevColors.muted, fontSize = 12.sp,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Stores the route code "media" or "call"; the same equality rule as the other
                // chip groups decides which chip is selected.
                CallsChip("Loudspeaker", s.callRoute.value == "media") { s.callRoute.update("media") }
                CallsChip("Call stream", s.callRoute.value == "call") { s.callRoute.update("call") }
            }

            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Bolkar bhi batao (\"Rahul ka call aa raha hai\")", Modifier.weight(1f),
                    color = DevColors.text, fontSize = 13.sp,
                )
                Switch(
                    checked = s.callAnnounce.value, onCheckedChange = { s.callAnnounce.update(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = DevColors.cyan,
                    ),
                )
            }
            Text(
                "Tip: \"Sarthi khud uthaye\" aur bolkar jawab dene ke liye Home par Background mode ON rakho.",
                color = DevColors.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                "Android call ki awaaz apps ko nahi deta, isliye Sarthi call speaker par karke phone ke mic " +
                        "se sunta hai. Kuch phones par ye kaam nahi karta.",
                color = DevColors.warn, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
            )
        }

        // Only the last eight turns of the live call are shown, so a long call does not stretch
        // the card. The handover and reject chips appear only while handledBy is "sarthi". Both
        // pass selected = false, so they look like plain actions, not like a choice.
        live?.let { c ->
            Spacer(Modifier.height(12.dp))
            GlassCard {
                Text("🔴 LIVE  ${c.title()}", color = DevColors.bad, fontSize = 15.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(6.dp))
                c.turns.takeLast(8).forEach { Bubble(it.role, it.text) }
                if (c.handledBy == "sarthi") {
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        CallsChip("🙋 Main baat karunga", selected = false) { CallCenter.handover(ctx) }
                        CallsChip("✂️ Cut karo", selected = false) { CallCenter.reject(ctx) }
                    }
                }
            }
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 22.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "CALL HISTORY", Modifier.weight(1f),
                color = DevColors.text, fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp,
            )
            // The clear link is shown only when the log has entries; tapping it calls
            // core.callLog.clear().
            if (core.callLog.entries.isNotEmpty()) {
                Text(
                    "Saaf karo", color = DevColors.muted, fontSize = 12.sp,
                    modifier = Modifier.clickable { core.callLog.clear() }.padding(6.dp),
                )
            }
        }

        // With no entries, this message is the only thing under the header, because the forEach
        // below draws nothing.
        if (core.callLog.entries.isEmpty()) {
            Text("Abhi koi call record nahi hai.", color = DevColors.muted, fontSize = 13.sp)
        }
        // Rows follow the log's own order. Tapping a row sets open to that row's id, or to null if
        // it was already open. So tapping the open row collapses it, and tapping another row moves
        // the expansion there.
        core.callLog.entries.forEach { e ->
            CallRow(e, fmt.format(Date(e.time)), open == e.id) {
                open = if (open == e.id) null else e.id
            }
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Draws one history entry as a tappable card. The icon comes from the incoming flag, the status
 * text from handledBy, and any unrecognised handledBy shows an hourglass. A SPAM pill appears only
 * when verdict is "spam", and the summary appears only when it is not blank. When expanded, the
 * card lists every turn, or a placeholder if there are none. When collapsed, it shows a prompt to
 * open only if there are turns to see.
 */
@Composable
private fun CallRow(e: CallEntry, whenText: String, expanded: Boolean, onToggle: () -> Unit) {
    val icon = if (e.incoming) "📲" else "📤"
    val by = when (e.handledBy) {
        "owner" -> "🙋 Aapne baat ki"
        "sarthi" -> "🤖 Sarthi ne baat ki"
        "rejected" -> "✂️ Cut ki gayi"
        "missed" -> "❌ Miss"
        else -> "⏳"
    }
    // clickable is applied before padding, so a tap anywhere in the card, padding included,
    // toggles it.
    Column(
        Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp), 1f)
            .clickable { onToggle() }
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(icon, fontSize = 22.sp)
            Spacer(Modifier.height(0.dp))
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(e.title(), color = DevColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("$whenText  •  $by", color = DevColors.muted, fontSize = 12.sp)
            }
            if (e.verdict == "spam") Pill("SPAM", DevColors.bad)
        }
        if (e.summary.isNotBlank()) {
            Text(e.summary, color = DevColors.text, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            if (e.turns.isEmpty()) Text("Is call par koi baat record nahi hui.", color = DevColors.muted, fontSize = 12.sp)
            e.turns.forEach { Bubble(it.role, it.text) }
        } else if (e.turns.isNotEmpty()) {
            Text("Baatcheet dekho ›", color = DevColors.cyan, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/**
 * Formats one conversation turn. "caller" and "assistant" get a name prefix, "system" text is
 * shown without a prefix in the muted colour, and any other role gets a bullet prefix. Only the
 * name from the when is used; the text colour depends only on whether role is "system".
 */
@Composable
private fun Bubble(role: String, text: String) {
    val (name, _) = when (role) {
        "caller" -> "Caller" to DevColors.warn
        "assistant" -> "Sarthi" to DevColors.cyan
        else -> "•" to DevColors.muted
    }
    Text(
        if (role == "system") text else "$name: $text",
        color = if (role == "system") DevColors.muted else DevColors.text,
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).glass(RoundedCornerShape(14.dp), 0.5f)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/**
 * Draws a pill-shaped label. When selected it uses the accent fill with dark bold text; otherwise
 * it uses a glass background with medium-weight text. clickable comes before padding, so the
 * padding area also responds to taps.
 */
@Composable
private fun CallsChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    val m = if (selected) Modifier.accentFill(shape) else Modifier.glass(shape, 0.8f)
    Text(
        text, color = if (selected) Color(0xFF06122B) else DevColors.text,
        fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        modifier = m.clickable { onClick() }.padding(horizontal = 14.dp, vertical = 9.dp),
    )
}
