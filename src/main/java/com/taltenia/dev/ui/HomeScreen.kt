/*
 * Builds two private, clickable Compose pieces for the home screen: a glass-styled navigation tile
 * with an icon above a label, and a circular tinted app orb. Each takes an onClick lambda from its
 * caller and attaches it with clickable.
 *
 * HomeScreen itself lays these out in the layout that DevColors.layout names: "classic" (large
 * tiles, two to a row), "grid" (small nav tiles, three to a row) or "neural" (round app dots and
 * a profile panel that showProfile opens). The tiles, the typed input and the quick-app dots all
 * hand on to the callbacks and helpers below.
 */
package com.taltenia.dev.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.Personalities
import com.taltenia.dev.voice.VState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    core: DevCore, micGranted: Boolean, onVoice: () -> Unit, onOpenLive: () -> Unit, onOpenChat: () -> Unit,
    onOpenPhone: () -> Unit, onOpenConnect: () -> Unit, onOpenPersonality: () -> Unit, onOrbStyles: () -> Unit,
    onProfile: () -> Unit, onStudio: () -> Unit, onPlans: (String) -> Unit, onDoctor: () -> Unit,
    onAstro: () -> Unit, onCalls: () -> Unit, onMic: () -> Unit, onRequestMic: () -> Unit, showProfile: Boolean,
    onOpenHistory: () -> Unit, onCloseProfile: () -> Unit, onOpenPlanner: () -> Unit,
) {
    val ctx = LocalContext.current
    val s = core.store
    val input = remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    val homeScope = rememberCoroutineScope()
    // Each tile: icon, title, subtitle and where it goes.
    val tiles = listOf(
        HomeTile("💬", "Chat", "Likh kar pucho", onOpenChat),
        HomeTile("⚡", "Live", "Turant baat", onOpenLive),
        HomeTile("✨", "Studio", "Photo, video, voice-over", onStudio),
        HomeTile("📅", "Planner", "Tasks aur calendar", onOpenPlanner),
        HomeTile("🩺", "AI Doctor", "Symptoms se salaah", onDoctor),
        HomeTile("🔮", "Astrologer", "Hatheli, DOB, naam", onAstro),
        HomeTile("📞", "Calls", "Call assistant", onCalls),
        HomeTile("📱", "Phone control", "Apps aur kaam", onOpenPhone),
        HomeTile("🎭", "Personality", Personalities.find(s.personality.value, s.customPersonality.value).name, onOpenPersonality),
        HomeTile("🌀", "Orb styles", "26 orbs", onOrbStyles),
        HomeTile("🔑", "Connections", "Gemini aur Groq keys", onOpenConnect),
        HomeTile("🕘", "History", "Purani baatein", onOpenHistory),
    )
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Namaste${s.userName.value.let { if (it.isBlank()) "" else ", $it" }}", color = DevColors.muted, fontSize = 14.sp)
                Text(s.assistantName.value, color = DevColors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            GenderChip("👩", !s.isMale()) { core.setGender("female") }
            GenderChip("👨", s.isMale()) { core.setGender("male") }
            Spacer(Modifier.width(6.dp))
            GenderChip(if (showProfile) "✕" else "👤", false) { if (showProfile) onCloseProfile() else onProfile() }
        }
        if (showProfile) {
            // The profile panel (neural layout): account, plan and the way on to settings.
            Column(Modifier.fillMaxWidth().padding(vertical = 10.dp).glass(RoundedCornerShape(22.dp)).padding(16.dp)) {
                Text(s.authName.value.ifBlank { "Mera account" }, color = DevColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(s.authEmail.value, color = DevColors.muted, fontSize = 13.sp)
                Text(if (s.planActive()) "💎 ${s.planName.value} • ${s.planDaysLeft()} din baaki" else "Koi plan active nahi",
                    color = if (s.planActive()) DevColors.good else DevColors.warn, fontSize = 14.sp)
                Row(Modifier.padding(top = 10.dp)) {
                    NavTile("💎", "Plans", Modifier.weight(1f)) { onPlans("") }
                    Spacer(Modifier.width(10.dp))
                    NavTile("⚙️", "Settings", Modifier.weight(1f), onProfile)
                }
            }
        }
        if (!micGranted) Text("🎙️ Mic ki permission do, tab main sun paunga", Modifier.fillMaxWidth().padding(vertical = 8.dp)
            .glass(RoundedCornerShape(16.dp)).clickable(onClick = onRequestMic).padding(12.dp), color = DevColors.warn, fontSize = 14.sp)
        // The orb is the voice button; Live opens beside it.
        Box(Modifier.fillMaxWidth().padding(vertical = 12.dp).clickable(onClick = onVoice), contentAlignment = Alignment.Center) {
            Orb(if (core.voice.active) core.voice.state else VState.Idle, core.voice.level, size = 150.dp)
        }
        Text(if (core.voice.active) "Sun raha hu… tap karke roko" else "Orb dabao aur bolo", Modifier.fillMaxWidth(),
            color = DevColors.muted, fontSize = 13.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input.value, { setInput(input, it) }, Modifier.weight(1f), singleLine = true,
                placeholder = { Text("Ya yaha likho…", color = DevColors.muted) }, shape = RoundedCornerShape(26.dp), colors = devFieldColors())
            Spacer(Modifier.width(8.dp))
            GenderChip("➤", true) { sendTypedInput(core, onOpenChat, input) }
        }
        when (DevColors.layout) {
            "grid" -> tiles.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                    row.forEachIndexed { i, t -> if (i > 0) Spacer(Modifier.width(10.dp)); NavTile(t.icon, t.title, Modifier.weight(1f), t.go) }
                    repeat(3 - row.size) { Spacer(Modifier.width(10.dp)); Spacer(Modifier.weight(1f)) }
                }
            }
            "neural" -> {
                // Quick apps on the phone, then the features as labelled dots.
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    AppDot("📞", DevColors.good) { launchIntent(ctx, Intent(Intent.ACTION_DIAL)) }
                    AppDot("📷", DevColors.pink) { launchIntent(ctx, Intent(MediaStore.ACTION_IMAGE_CAPTURE)) }
                    AppDot("🗺️", DevColors.cyan) { launchIntent(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="))) }
                    AppDot("🎙️", DevColors.violet, onMic)
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    FIcon.values().forEach { fi ->
                        when (fi) {
                            FIcon.Heart -> AppDot("♥", DevColors.bad, onDoctor)
                            FIcon.Nodes -> AppDot("⌬", DevColors.cyan, onOpenConnect)
                            FIcon.Bars -> AppDot("▮▮", DevColors.warn, onOpenPlanner)
                        }
                    }
                }
                tiles.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        row.forEach { t -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            AppDot(t.icon, DevColors.violet, t.go); Text(t.title, color = DevColors.muted, fontSize = 11.sp) } }
                    }
                }
            }
            else -> tiles.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                    row.forEachIndexed { i, t -> if (i > 0) Spacer(Modifier.width(10.dp)); Tile(t.icon, t.title, t.sub, Modifier.weight(1f), t.go) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("💎 Plans", Modifier.clickable { onPlans("") }, color = DevColors.cyan, fontSize = 13.sp)
            Text("⬆ Upar", Modifier.clickable { scrollHomeToTop(homeScope, scroll) }, color = DevColors.muted, fontSize = 13.sp)
        }
    }
    // A new reply arriving while Home is shown brings the end of the page into view.
    androidx.compose.runtime.LaunchedEffect(core.chat.current.size) { if (core.chat.current.isNotEmpty()) scrollHomeToBottom(homeScope, scroll) }
}

private class HomeTile(val icon: String, val title: String, val sub: String, val go: () -> Unit)

@Composable
private fun NavTile(icon: String, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so its size or weight applies before the glass shape.
    // Padding follows clickable, so the padded area also responds to taps.
    Column(
        modifier.glass(RoundedCornerShape(22.dp), 1.2f).clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Arrangement.Top keeps the icon and label at the top when the tile is given extra height.
        Text(icon, fontSize = 26.sp); Spacer(Modifier.height(2.dp))
        Text(label, color = DevColors.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Circular app orb: a radial tint of the given color with a brighter rim.
@Composable
private fun AppDot(icon: String, color: Color, onClick: () -> Unit) {
    // Clipping to CircleShape before background and clickable keeps both the gradient and the tap
    // feedback inside the circle. The gradient runs from 0.55 alpha at the center to 0.18 at the
    // edge.
    Box(
        Modifier.size(50.dp).clip(CircleShape)
            .background(Brush.radialGradient(listOf(color.copy(alpha = 0.55f), color.copy(alpha = 0.18f))))
            .border(1.5.dp, color.copy(alpha = 0.9f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(icon, fontSize = 22.sp) }
}

/*
 * Helpers and small composables for a Compose home screen. Typed text sits in a MutableState that
 * sendTypedInput reads, passes to DevCore.sendTyped and then clears before calling onOpenChat. The
 * scroll helpers run animated scrolls in a coroutine scope the caller supplies. GenderChip and
 * Tile are clickable building blocks styled with accentFill, glass and DevColors.
 */
/**
 * Writing the value recomposes any composable that reads this state.
 */
private fun setInput(input: MutableState<String>, value: String) {
    input.value = value
}

private fun readInput(input: MutableState<String>): String {
    return input.value
}

// Sends the typed text, clears the field and opens the chat; blank input is ignored.
private fun sendTypedInput(core: DevCore, onOpenChat: () -> Unit, input: MutableState<String>) {
    val text = readInput(input)
    if (text.isNotBlank()) {
        core.sendTyped(text)
        // The field is cleared only after text has captured the message, so clearing cannot lose
        // what was sent.
        setInput(input, "")
        onOpenChat()
    }
}

private fun launchIntent(ctx: Context, intent: Intent) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start an activity. Any exception,
        // such as having no matching activity, is swallowed, so a failed launch does nothing.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
    }
}

private fun scrollHomeToTop(homeScope: CoroutineScope, scroll: ScrollState) {
    // animateScrollTo suspends, so it must run in a coroutine.
    homeScope.launch {
        scroll.animateScrollTo(0)
    }
}

private fun scrollHomeToBottom(homeScope: CoroutineScope, scroll: ScrollState) {
    homeScope.launch {
        // maxValue is read when the coroutine starts, so the target is the bottom at that moment.
        scroll.animateScrollTo(scroll.maxValue)
    }
}

@Composable
private fun GenderChip(emoji: String, selected: Boolean, onClick: () -> Unit) {
    // An unselected chip is only clipped to a circle and has no fill.
    val base = if (selected) Modifier.accentFill(CircleShape) else Modifier.clip(CircleShape)
    val mod = base.size(38.dp).clickable(onClick = onClick)
    Box(mod, contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = 18.sp)
    }
}

@Composable
private fun Tile(icon: String, title: String, sub: String, modifier: Modifier, onClick: () -> Unit) {
    // Padding comes last, so the glass background and click area cover the padded content.
    Column(
        modifier = modifier
            .glass(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(icon, fontSize = 26.sp)
        Spacer(Modifier.height(10.dp))
        Text(title, color = DevColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(sub, color = DevColors.muted, fontSize = 12.sp)
    }
}

/*
 * A file-private enum naming three icon kinds: Heart, Nodes, Bars.
 */
private enum class FIcon { Heart, Nodes, Bars }
