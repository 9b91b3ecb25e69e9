/*
 * The small UI parts that the screens share: glass cards and surfaces, the accent button and
 * fill, screen headers, setting rows and switches, pills, list rows, text fields' colours and the
 * text and choice dialogs. All colours come from DevColors, so they follow the live theme.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.data.ChatSession

/** A frosted surface in the theme's card colour; alpha above 1 makes it denser. */
fun Modifier.glass(shape: Shape, alpha: Float = 1f): Modifier = this
    .clip(shape)
    .background(DevColors.card.copy(alpha = (0.55f * alpha).coerceIn(0f, 1f)))
    .border(1.dp, DevColors.outline, shape)

/** The accent gradient fill used for selected chips and primary actions. */
fun Modifier.accentFill(shape: Shape): Modifier = this
    .clip(shape)
    .background(Brush.linearGradient(listOf(DevColors.violet, DevColors.cyan)))

/**
 * The outer vertical padding comes before glass, so the 6dp gap lies outside the card. The 16dp
 * padding comes after it, so it pads the content inside the frosted shape. Children are spaced 8dp
 * apart.
 */
@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).glass(RoundedCornerShape(20.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content,
    )
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The same shape is used to clip and to fill in both states, so the enabled and disabled
    // buttons have the same outline.
    val shape = RoundedCornerShape(16.dp)
    // A disabled button gets no clickable, so taps do nothing and show no ripple. Its glass alpha
    // of 0.6 gives a card alpha of 0.55 × 0.6 = 0.33, which is fainter than a normal glass
    // surface.
    val m = if (enabled) Modifier.accentFill(shape).clickable { onClick() } else Modifier.glass(shape, 0.6f)
    // The fill and click modifiers come first in the chain, so they cover the full width and the
    // padding. The whole padded area is therefore tappable.
    Text(text, m.fillMaxWidth().padding(vertical = 14.dp, horizontal = 16.dp),
        color = if (enabled) Color.White else DevColors.muted, fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
}

/**
 * The back control is drawn only when onBack is non-null. The subtitle line is drawn only when it
 * is non-null and not blank.
 */
@Composable
fun ScreenHeader(title: String, onBack: (() -> Unit)? = null, subtitle: String? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            // RoundedCornerShape(50) is a percentage, so the ends are fully round. The clickable
            // comes before the padding, so the padding is part of the tap target.
            Text("←", Modifier.glass(RoundedCornerShape(50)).clickable { onBack() }.padding(horizontal = 14.dp, vertical = 6.dp),
                color = DevColors.text, fontSize = 18.sp)
            Spacer(Modifier.width(12.dp))
        }
        Column {
            Text(title, color = DevColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = DevColors.muted, fontSize = 13.sp)
        }
    }
}

@Composable
fun SectionLabel(text: String) {
    // Kotlin's uppercase() uses the root locale, so the label looks the same whatever the device
    // language is.
    Text(text.uppercase(), Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
        color = DevColors.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

@Composable
fun SettingGroup(content: @Composable ColumnScope.() -> Unit) {
    // Unlike GlassCard, this group adds no inner padding or spacing. Each row brings its own
    // padding, so row ripples reach the card's edges.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).glass(RoundedCornerShape(20.dp)), content = content)
}

/** A tappable settings line: icon, title, subtitle and an optional coloured tag at the end. */
@Composable
fun SettingRow(icon: String, title: String, sub: String, tag: String? = null, color: Color = DevColors.muted,
               onClick: (() -> Unit)? = null) {
    // With no onClick, the row gets no clickable at all, so it shows no ripple and no tap
    // feedback.
    val m = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    Row(m.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(icon, fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        // The weighted column takes all the width that is left, which pushes the tag to the end of
        // the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = DevColors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (sub.isNotBlank()) Text(sub, color = DevColors.muted, fontSize = 12.sp)
        }
        // The tag uses the color parameter, which defaults to muted.
        if (tag != null) Text(tag, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SwitchRow(icon: String, title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row calls onChange with the opposite of checked. The row holds no
    // state of its own, so the caller must feed the new value back through checked for the switch
    // to move.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(icon, fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = DevColors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (sub.isNotBlank()) Text(sub, color = DevColors.muted, fontSize = 12.sp)
        }
        // The switch passes its own new value straight to onChange, the same way a row tap does.
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = DevColors.violet))
    }
}

@Composable
fun Pill(text: String, color: Color) {
    // The clip comes before the background, so the tint of the pill's colour at 0.18 alpha takes
    // the rounded shape. The text uses the full colour.
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.18f))
        .padding(horizontal = 10.dp, vertical = 4.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** A history line; the delete mark asks before it deletes [deleteTarget]. */
@Composable
fun ListRow(title: String, subtitle: String, badge: String, onClick: () -> Unit, onDelete: () -> Unit, deleteTarget: String) {
    // The confirm flag is local remembered state. It starts false and resets if the row leaves
    // composition.
    var ask by remember { mutableStateOf(false) }
    // The glass clip comes before clickable, so the row's ripple stays inside the rounded shape.
    Row(Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp)).clickable { onClick() }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = DevColors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = DevColors.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text(badge, color = DevColors.muted, fontSize = 11.sp)
        // The delete mark has its own clickable inside the row. A tap on it opens the confirm
        // dialog instead of calling onClick.
        Text("✕", Modifier.clickable { ask = true }.padding(start = 12.dp, end = 4.dp), color = DevColors.bad)
    }
    // Both buttons and an outside tap close the dialog. Only Delete calls onDelete, and it does so
    // after clearing the flag.
    if (ask) AlertDialog(onDismissRequest = { ask = false },
        title = { Text("Delete $deleteTarget?") },
        confirmButton = { TextButton({ ask = false; onDelete() }) { Text("Delete", color = DevColors.bad) } },
        dismissButton = { TextButton({ ask = false }) { Text("Cancel") } })
}

/**
 * Shared outlined-field colours: violet when focused, outline and muted colours when not. It must
 * be called from composition because OutlinedTextFieldDefaults.colors is composable.
 */
@Composable
fun devFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = DevColors.text, unfocusedTextColor = DevColors.text,
    focusedBorderColor = DevColors.violet, unfocusedBorderColor = DevColors.outline,
    focusedLabelColor = DevColors.violet, unfocusedLabelColor = DevColors.muted, cursorColor = DevColors.violet,
)

@Composable
fun TextEditDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // initial is read only when the dialog first enters composition. Later changes to initial are
    // ignored while the dialog stays shown.
    var text by remember { mutableStateOf(initial) }
    // Save passes the text exactly as typed, which may be empty or blank. Save does not close the
    // dialog itself, so the caller must stop showing it, for example through onDismiss or its own
    // state.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, singleLine = true, colors = devFieldColors()) },
        confirmButton = { TextButton({ onSave(text) }) { Text("Save") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } })
}

/** Picks one of [options] (value to label); the current value is marked. */
@Composable
fun ChoiceDialog(title: String, options: List<Pair<String, String>>, current: String, onDismiss: () -> Unit,
                 onPick: (String) -> Unit) {
    // Picking an option calls onPick but does not close the dialog. Close and outside taps call
    // onDismiss.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) },
        text = {
            LazyColumn {
                // Each pair is split into its value and its label. Only the value is compared with
                // current, so if no value matches, no option is marked.
                items(options) { (value, label) ->
                    Text((if (value == current) "● " else "○ ") + label,
                        Modifier.fillMaxWidth().clickable { onPick(value) }.padding(vertical = 10.dp),
                        color = if (value == current) DevColors.violet else DevColors.text)
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Close") } })
}

/** The last message of a chat, for its history line. */
fun historyPreview(s: ChatSession): String =
    s.messages.lastOrNull()?.text?.replace('\n', ' ')?.take(90) ?: "Khaali chat"

/** "abhi", "5 min", "3 ghante", "2 din" or the date, from a time in ms. */
fun relativeTime(t: Long): String {
    // Integer division rounds down to whole minutes. A time in the future gives a negative m,
    // which falls into the first branch.
    val m = (System.currentTimeMillis() - t) / 60_000
    return when {
        m < 1 -> "abhi"
        m < 60 -> "$m min"
        // Hours are also rounded down: 90 minutes gives 90 / 60 = 1.
        m < 24 * 60 -> "${m / 60} ghante"
        // Days cover from one day up to just under 7 × 24 × 60 = 10080 minutes. For example, 3000
        // minutes gives 3000 / 1440 = 2.
        m < 7 * 24 * 60 -> "${m / (24 * 60)} din"
        else -> java.text.SimpleDateFormat("d MMM", java.util.Locale.getDefault()).format(java.util.Date(t))
    }
}
