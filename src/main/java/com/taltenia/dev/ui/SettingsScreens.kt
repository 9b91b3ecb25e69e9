/*
 * Builds the scrollable settings screen: a header, an app info card, an account row, a community
 * link, then grouped rows that show status read from core.store and call nav to open sub-screens.
 * Most rows only navigate. The account row and the edge-light switch change state directly. The
 * private helpers at the top start system activities with the new-task flag and drop any
 * exception, so a missing target screen makes a tap do nothing. The tick parameter keys the one
 * remembered value, so the Phone control status refreshes only when the caller passes a new tick.
 */
package com.taltenia.dev.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.taltenia.dev.DevCore
import com.taltenia.dev.R
import com.taltenia.dev.data.Personalities
import com.taltenia.dev.service.DevAccessibilityService
import com.taltenia.dev.service.EdgeLight
import com.taltenia.dev.voice.VState
import kotlinx.coroutines.launch

/**
 * Opens the URI with ACTION_VIEW; the new-task flag lets the start work from a context that is not
 * an activity. Any exception, such as no app to handle the URI, is swallowed, so the tap does
 * nothing.
 */
private fun openUrl(ctx: Context, url: String) {
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
}
/**
 * Tries the TTS settings action first. If that start throws, it falls back to the general settings
 * screen, and if that also throws, nothing happens.
 */
private fun openTtsSettings(ctx: Context) {
    try { ctx.startActivity(Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (_: Exception) { try { ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {} }
}
private fun installVoiceData(ctx: Context) {
    // Open the voice-data installer. If there's no such screen, fall back to
    // the TTS settings page.
    try { ctx.startActivity(Intent("android.speech.tts.engine.INSTALL_TTS_DATA").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (_: Exception) { openTtsSettings(ctx) }
}
/**
 * Compares against PERMISSION_GRANTED, so any denied state gives false.
 */
private fun granted(ctx: Context, perm: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

/**
 * tick is used only as the remember key for the accessibility check; nav receives the target
 * Screen for every navigating row.
 */
@Composable
fun SettingsScreen(core: DevCore, tick: Int, nav: (Screen) -> Unit) {
    val ctx = LocalContext.current
    val sc = rememberCoroutineScope()
    // A blank or whitespace-only value counts as missing, so one non-blank key of either kind is
    // enough for the "Ready" badge.
    val hasKey = core.store.geminiKey.value.isNotBlank() || core.store.groqKeys.value.isNotBlank()
    // isEnabled is queried once per tick value, not on every recomposition. If tick does not
    // change, the On/Off badge stays stale after the service is toggled elsewhere.
    val accOn = remember(tick) { DevAccessibilityService.isEnabled(ctx) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("SARTHI", color = DevColors.cyan, fontWeight = FontWeight.Black, fontSize = 14.sp, letterSpacing = 6.sp)
                Text("Settings", color = DevColors.text, fontSize = 38.sp, fontWeight = FontWeight.Black)
                Text("Apne AI ko apne hisab se banao", color = DevColors.muted, fontSize = 13.sp)
            }
            Orb(VState.Idle, 0f, 130.dp)
        }
        Spacer(Modifier.height(10.dp))

        // App info card
        Row(Modifier.fillMaxWidth().glass(RoundedCornerShape(28.dp), 1.2f).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(70.dp)
                .border(2.dp, Brush.sweepGradient(listOf(DevColors.cyan, DevColors.violet, DevColors.pink, DevColors.cyan)), CircleShape)
                .padding(6.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                Image(painter = painterResource(R.drawable.sarthi_logo), contentDescription = null,
                    modifier = Modifier.size(56.dp))
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Sarthi AI", color = DevColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Your Personal AI Assistant", color = DevColors.muted, fontSize = 13.sp)
                Text("v0.21.1", color = DevColors.muted, fontSize = 13.sp)
                Text("Made in India \uD83C\uDDEE\uD83C\uDDF3", color = DevColors.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(12.dp))

        // ── Account ──
        SettingGroup {
            // Login state comes only from a non-blank auth token, and it picks the title,
            // subtitle, button label and tap action together.
            val loggedIn = core.store.authToken.value.isNotBlank()
            SettingRow("\uD83D\uDC64",
                if (loggedIn) core.store.authName.value.ifBlank { "Mera account" } else "Login / Signup",
                if (loggedIn) "${core.store.authEmail.value}  •  ${core.store.authPhone.value}" else "Email ya mobile se login karo",
                if (loggedIn) "Logout" else "Login") {
                // Logout runs in rememberCoroutineScope, so it is cancelled if this screen leaves
                // composition mid-call. Login only sets authSkipped to false and does not call
                // nav.
                if (loggedIn) sc.launch { signOut(core) } else core.store.authSkipped.update(false)
            }
        }
        Spacer(Modifier.height(12.dp))

        // ── Community ──
        val wa = Color(0xFF25D366)
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(wa.copy(alpha = 0.10f))
            .border(1.3f.dp, wa.copy(alpha = .85f), RoundedCornerShape(22.dp))
            .clickable { openUrl(ctx, "https://whatsapp.com/channel/example-channel") }
            .padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("\uD83D\uDCAC", fontSize = 26.sp); Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Join community", color = wa, fontWeight = FontWeight.Bold, fontSize = 19.sp)
                Text("Sample Creators \u2022 WhatsApp channel", color = DevColors.muted, fontSize = 12.sp)
            }
            Text("\u203A", color = wa, fontSize = 26.sp)
        }

        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 22.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("\u2726", color = DevColors.violet, fontSize = 20.sp)
            Spacer(Modifier.width(8.dp))
            Text("AI SETTINGS", color = DevColors.text, fontWeight = FontWeight.Black, fontSize = 14.sp, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
            Text("AI ko customize karo", color = DevColors.muted, fontSize = 12.sp)
        }
        SettingGroup {
            SettingRow("\uD83D\uDD11", "Connections", "Gemini and Groq keys",
                if (hasKey) "Ready" else "Add a key", if (hasKey) DevColors.good else DevColors.warn) { nav(Screen.Connections) }
            // isMale() picks both the icon and the gender word in the subtitle. The personality
            // name comes from Personalities.find on the stored value.
            SettingRow(if (core.store.isMale()) "\uD83D\uDC68" else "\uD83D\uDC69", "Voice & language",
                "${core.store.assistantName.value} \u2022 ${if (core.store.isMale()) "Male" else "Female"} \u2022 ${Personalities.find(core.store.personality.value).name}") { nav(Screen.VoiceLang) }
            SettingRow("\uD83C\uDFA8", "Themes & orbs", "17 themes aur 26 orb styles") { nav(Screen.LookFeel) }
            SettingRow("\u2728", "Creative Studio", "Photo, video, voice-over, likhna") { nav(Screen.Studio) }
            // planActive() is checked separately for the subtitle, label and colour. With an
            // active plan the subtitle shows the plan name and planDaysLeft(), otherwise a "no
            // plan" text.
            SettingRow("\uD83D\uDC8E", "Mera plan", if (core.store.planActive()) "${core.store.planName.value} \u2022 ${core.store.planDaysLeft()} din baaki" else "Koi plan nahi",
                if (core.store.planActive()) "Badlo" else "Lo", if (core.store.planActive()) DevColors.good else DevColors.warn) { nav(Screen.Plans) }
            SettingRow("\uD83D\uDCC5", "Planner", "Morning briefing, calendar sync, priority tasks") { nav(Screen.Planner) }
            // guardOn drives the subtitle, the ON/OFF label and the colour. When off, the colour
            // is muted rather than warn.
            SettingRow("\uD83D\uDEE1\uFE0F", "Touch Guard", if (core.store.guardOn.value) "ON \u2022 koi chhuega to photo aur alert" else "Phone chhuega to photo + alert",
                if (core.store.guardOn.value) "ON" else "OFF", if (core.store.guardOn.value) DevColors.good else DevColors.muted) { nav(Screen.Guard) }
            SwitchRow("\uD83C\uDF08", "Edge light", "Sarthi jaagta ho to poore display ke kinaron par rangeen light. Lock screen par bhi dikhane ke liye Phone control (Accessibility) ON rakho", core.store.edgeLight.value) {
                // The new value is stored first, so it persists even if the permission screen
                // below fails to open or the user denies there.
                core.store.edgeLight.update(it)
                // The overlay permission screen opens only when the switch is turned on and
                // neither overlay permission nor the accessibility service is present. Either one
                // alone skips the prompt.
                if (it && !Settings.canDrawOverlays(ctx) && !DevAccessibilityService.isEnabled(ctx)) try {
                    ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
                // Runs right after the prompt is started, so it sees the permission state at tap
                // time, not after the user returns.
                EdgeLight.update(ctx)
            }
            SettingRow("\uD83E\uDE7A", "AI Doctor", "Ayurvedic, Surgeon, Homeopathy, AI Doctor") { nav(Screen.Doctor) }
            SettingRow("\uD83D\uDCDE", "Call assistant", "Kiska call hai batao, spam khud sambhalo, transcript",
                if (core.store.callAssist.value) "On" else "Off", if (core.store.callAssist.value) DevColors.good else DevColors.warn) { nav(Screen.Calls) }
            // core.sites() is called on every recomposition to get the count.
            SettingRow("\uD83C\uDF10", "My websites", "${core.sites().size} saved") { nav(Screen.Site) }
            // The count comes from the current size of the chat sessions collection.
            SettingRow("\uD83E\uDDE0", "Chats & memory", "${core.chat.sessions.size} saved chats") { nav(Screen.ChatsMemory) }
        }

        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 22.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("\u2699", color = DevColors.cyan, fontSize = 20.sp)
            Spacer(Modifier.width(8.dp))
            Text("APP SETTINGS", color = DevColors.text, fontWeight = FontWeight.Black, fontSize = 14.sp, letterSpacing = 2.sp)
        }
        SettingGroup {
            // Uses the tick-keyed accOn value, not a fresh isEnabled call.
            SettingRow("\uD83D\uDCF1", "Phone control", "Accessibility, calls, WhatsApp, apps",
                if (accOn) "On" else "Off", if (accOn) DevColors.good else DevColors.warn) { nav(Screen.PhoneControl) }
            SettingRow("\uD83D\uDEE1\uFE0F", "Permissions", "Mic, contacts, calls, notifications") { nav(Screen.Permissions) }
            SettingRow("\uD83D\uDD12", "Privacy & data", "Your data stays on this phone") { nav(Screen.Privacy) }
        }
        // Bottom padding so the last group is not flush with the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}
