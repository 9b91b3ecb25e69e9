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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Icon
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
import com.taltenia.dev.ai.AiClient
import com.taltenia.dev.ai.DevAction
import com.taltenia.dev.control.ActionExecutor
import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.R
import com.taltenia.dev.data.Personalities
import com.taltenia.dev.service.DevAccessibilityService
import com.taltenia.dev.service.EdgeLight
import com.taltenia.dev.voice.VState
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Message
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import android.Manifest
import android.os.Build
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.material3.Slider
import com.taltenia.dev.data.Languages
import com.taltenia.dev.data.ResponseStyles
import com.taltenia.dev.service.AssistantService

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

/*
 * Wraps Compose MutableState holders for the settings screen in getter and setter functions, so
 * callers pass the state object instead of touching its value directly. The model-change handlers
 * send each edit both to on-screen state and to the store on core, and StatusPill turns text plus
 * a three-way result into a coloured Pill.
 */
/**
 * Each getter reads the passed state's value and each setter replaces it; writing the value is
 * what lets Compose recompose readers of that state.
 */
fun gemini(geminiState: MutableState<String>): String = geminiState.value

private fun setGemini(geminiState: MutableState<String>, value: String) {
    geminiState.value = value
}

fun groq(groqState: MutableState<String>): String = groqState.value

fun setGroq(groqState: MutableState<String>, value: String) {
    groqState.value = value
}

private fun gStatus(gStatusState: MutableState<String>): String = gStatusState.value

fun setGStatus(gStatusState: MutableState<String>, value: String) {
    gStatusState.value = value
}

fun qStatus(qStatusState: MutableState<String>): String = qStatusState.value

fun setQStatus(qStatusState: MutableState<String>, value: String) {
    qStatusState.value = value
}

private fun gOk(gOkState: MutableState<Boolean?>): Boolean? = gOkState.value

fun setGOk(gOkState: MutableState<Boolean?>, value: Boolean?) {
    gOkState.value = value
}

fun qOk(qOkState: MutableState<Boolean?>): Boolean? = qOkState.value

fun setQOk(qOkState: MutableState<Boolean?>, value: Boolean?) {
    qOkState.value = value
}

private fun editModels(editModelsState: MutableState<Boolean>): Boolean = editModelsState.value

private fun setEditModels(editModelsState: MutableState<Boolean>, value: Boolean) {
    editModelsState.value = value
}

private fun groqModel(groqModelState: MutableState<String>): String = groqModelState.value

private fun setGroqModel(groqModelState: MutableState<String>, value: String) {
    groqModelState.value = value
}

private fun geminiModel(geminiModelState: MutableState<String>): String = geminiModelState.value

private fun setGeminiModel(geminiModelState: MutableState<String>, value: String) {
    geminiModelState.value = value
}

/** Keeps the raw input and stores the trimmed Groq model name. */
private fun onGroqModelChange(core: DevCore, groqModelState: MutableState<String>, value: String) {
    // The field keeps exactly what was typed while the store gets a trimmed copy, so for input "
    // llama " the field still shows the spaces but groqModel receives "llama".
    setGroqModel(groqModelState, value)
    core.store.groqModel.update(value.trim())
}

/** Keeps the raw input and stores the trimmed Gemini model name. */
private fun onGeminiModelChange(core: DevCore, geminiModelState: MutableState<String>, value: String) {
    setGeminiModel(geminiModelState, value)
    core.store.geminiModel.update(value.trim())
}

/** Status pill coloured by [ok]. Empty text renders nothing. */
@Composable
fun StatusPill(text: String, ok: Boolean?) {
    if (text.isEmpty()) return
    // The when covers true, false and null, so every Boolean? value gets a colour without an else
    // branch.
    val color = when (ok) {
        true -> DevColors.good
        false -> DevColors.bad
        null -> DevColors.muted
    }
    Pill(text, color)
}

/*
 * Shows the chat settings screen: a switch for spoken replies that reads from and writes to
 * `core.store.speakReplies`, the number of saved conversations, and a button to clear all chats.
 * The local `confirm` flag links the button to a confirmation dialog, so chats are erased only
 * after a second tap.
 */
@Composable
fun ChatsMemoryScreen(core: DevCore, onBack: () -> Unit) {
    // Held with `remember`, so the flag survives recomposition but starts false whenever the
    // screen enters composition again.
    val confirm = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        ScreenHeader("Chats & memory", onBack)
        SwitchRow("🔊", "Speak replies in chat", "Chat me bhi jawab bolkar sunaye",
            core.store.speakReplies.value, { core.store.speakReplies.update(it) })
        // The count is read from `core.chat.sessions` each time this row composes.
        SettingRow("🗂️", "Saved chats", "${core.chat.sessions.size} conversations on this phone")
        Text("Dev har jawab ke liye pichle ~16 messages yaad rakhta hai (current chat me).",
            modifier = Modifier.padding(top = 8.dp), color = DevColors.muted, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))
        // This only opens the dialog; nothing is cleared yet.
        PrimaryButton("Clear all chats", onClick = { confirm.value = true })
    }
    // Every way out of the dialog (back or outside tap, Cancel, Clear) sets `confirm` to false,
    // and only Clear calls `clearAll`.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                TextButton(onClick = { core.chat.clearAll(); confirm.value = false }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Cancel") } },
            title = { Text("Clear all chats?") },
            text = { Text("This removes every saved conversation.") }
        )
    }
}

/*
 * Builds a scrolling settings screen for phone control. It shows whether the accessibility service
 * is on and opens the system accessibility settings, the permissions screen or a dialog for the
 * stored default country code. The quick action buttons pass an action name, sometimes with an app
 * name, to phoneControlAct together with a shared result state, and that result text appears under
 * the buttons. The caller's tick value is the only thing that makes the accessibility status get
 * read again.
 */
// Phone control screen: accessibility row, quick action buttons and country code dialog.
@Composable
fun PhoneControlScreen(core: DevCore, tick: Int, onOpenPermissions: (Screen) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Re-checked whenever tick changes
    val accOn = remember(tick) { DevAccessibilityService.isEnabled(ctx) }
    // Kept as a MutableState object rather than a delegated var so the same holder can be passed
    // to every phoneControlAct call. Whatever text it holds is shown under the quick action
    // buttons.
    val result = remember { mutableStateOf("") }
    // While true, the country code dialog at the end of the function is shown. Both dismissing and
    // confirming set it back to false.
    var dialog by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenHeader("Phone control", onBack)
        SettingRow("♿", "Accessibility service", "Tap, type, scroll aur WhatsApp send ke liye zaroori",
            tag = if (accOn) "On" else "Off", color = if (accOn) DevColors.good else DevColors.warn) {
            // The new-task flag lets the settings activity start even when the composition's
            // context is not an Activity.
            ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        SettingRow("🛡️", "App permissions", "Mic, contacts, phone calls") { onOpenPermissions(Screen.Permissions) }
        // Shows the stored code with a plus sign in front, so a stored 91 reads as +91. Tapping
        // the row only opens the dialog.
        SettingRow("🌍", "Default country code", "+" + core.store.countryCode.value) { dialog = true }
        SectionLabel("Quick actions (test)")
        GlassCard {
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                // Each button sends a fixed action name, so the same handler and the same result
                // state serve all six buttons.
                TextButton(onClick = { phoneControlAct(ctx, core, result, "go_home") }, content = { Text("🏠 Home", color = DevColors.text) })
                TextButton(onClick = { phoneControlAct(ctx, core, result, "go_back") }, content = { Text("◀ Back", color = DevColors.text) })
                TextButton(onClick = { phoneControlAct(ctx, core, result, "recents") }, content = { Text("▦ Recents", color = DevColors.text) })
            }
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                // These three buttons share the open_app action and differ only in the app name
                // passed as the "app" pair.
                TextButton(onClick = { phoneControlAct(ctx, core, result, "open_app", "app" to "WhatsApp") }, content = { Text("WhatsApp", color = DevColors.text) })
                TextButton(onClick = { phoneControlAct(ctx, core, result, "open_app", "app" to "YouTube") }, content = { Text("YouTube", color = DevColors.text) })
                TextButton(onClick = { phoneControlAct(ctx, core, result, "open_app", "app" to "Settings") }, content = { Text("Settings", color = DevColors.text) })
            }
            // While the result is empty, as it is before any button is pressed, nothing is drawn
            // here.
            if (result.value.isNotEmpty()) Text(result.value, color = DevColors.cyan, fontSize = 13.sp)
        }
        SectionLabel("Kya kya kar sakta hai")
        GlassCard {
            Chip("Open/search apps, WhatsApp, Messages, Call, Alarm, Maps", Icons.Rounded.Phone)
            Chip("YouTube video/channel, Spotify/music, website", Icons.Rounded.Link)
            Chip("Settings pages: WiFi, Bluetooth, Location, Battery, Display, Sound, Apps, Date & Time…", Icons.Rounded.Shield)
            Chip("Tap / type / scroll / Home / Back / Recents (needs Accessibility)", Icons.Rounded.Search)
            Chip("Contextual: 'open contacts', 'settings search battery' (pehle ho chuka kaam remember)", Icons.Rounded.Message)
        }
        Spacer(Modifier.height(24.dp))
    }
    // The dialog is declared after the Column, so it sits on top of the screen. It starts with the
    // current stored code.
    if (dialog) TextEditDialog("Country code (e.g. 91)", core.store.countryCode.value, onDismiss = { dialog = false }) {
        // Only digits are kept, so "+91 " is saved as "91". If nothing is left, the stored code
        // stays the same, but the dialog still closes.
        val d = it.filter { ch -> ch.isDigit() }; if (d.isNotEmpty()) core.store.countryCode.update(d); dialog = false
    }

}

/*
 * Renders a scrollable permissions screen that shows the grant state of the microphone, contacts,
 * phone-call and notification permissions and of the accessibility service. Tapping a
 * runtime-permission row passes that permission's name to the caller's request callback.
 * Accessibility and App info open system settings instead. Grant states are cached per tick value,
 * so the caller must change tick after a permission result or a return from settings for the rows
 * to refresh.
 */
// Lists the app's permissions with their grant state; grant states are re-read whenever tick changes.
@Composable fun PermissionsScreen(core: DevCore, tick: Int, onRequest: (Array<String>) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember(tick) keeps this result until tick changes, so a grant made in the system dialog is
    // not shown until the caller passes a new tick.
    val mic = remember(tick) { granted(ctx, Manifest.permission.RECORD_AUDIO) }
    val contacts = remember(tick) { granted(ctx, Manifest.permission.READ_CONTACTS) }
    val phone = remember(tick) { granted(ctx, Manifest.permission.CALL_PHONE) }
    val notif = remember(tick) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices show this
        // row as granted.
        if (Build.VERSION.SDK_INT >= 33) granted(ctx, Manifest.permission.POST_NOTIFICATIONS) else true
    }
    // Accessibility is not a runtime permission and cannot go through request, so its state is
    // read from the service helper.
    val acc = remember(tick) { DevAccessibilityService.isEnabled(ctx) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenHeader("Permissions", onBack)
        Text("Sirf wahi allow karo jo chahiye. Baad me kabhi bhi badal sakte ho.",
            color = DevColors.muted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        PermRow("🎙️", "Microphone", "Voice conversation ke liye", mic) {
            onRequest(arrayOf(Manifest.permission.RECORD_AUDIO))
        }
        PermRow("👥", "Contacts", "Naam bolne par number dhundhne ke liye", contacts) {
            onRequest(arrayOf(Manifest.permission.READ_CONTACTS))
        }
        PermRow("📞", "Phone calls", "Direct call lagane ke liye", phone) {
            onRequest(arrayOf(Manifest.permission.CALL_PHONE))
        }
        PermRow("🔔", "Notifications", "Reminders aur alerts", notif) {
            // Below API 33 a tap does nothing, because there is no runtime permission to ask for.
            if (Build.VERSION.SDK_INT >= 33) onRequest(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        // The label and colour both come from acc. Tapping opens the system accessibility list,
        // where the user must turn the service on.
        SettingRow("♿", "Accessibility", "WhatsApp send, tap, type, scroll", if (acc) "Allowed" else "Details",
            if (acc) DevColors.good else DevColors.warn) {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even if ctx is not an Activity
            // context.
            ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        SectionLabel("Accessibility grey / blocked hai?")
        GlassCard {
            // These steps lead the user to the App info menu option that lifts the restriction
            // blocking the accessibility toggle for sideloaded apps.
            Text("Sideload ki hui app par Android 'Restricted setting' laga deta hai (Oppo/Realme/Android 13+).\n\n" +
                 "1. Neeche 'Open App info' dabao\n" +
                 "2. Upar right ⋮ (3 dots) dabao\n" +
                 "3. 'Allow restricted settings' chuno\n" +
                 "4. Wapas aakar Accessibility me Dev AI on karo",
                color = DevColors.text, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            PrimaryButton("Open App info") {
                // The "package:" URI built from this app's own package name makes settings open
                // this app's details page.
                ctx.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                           Uri.parse("package:" + ctx.packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/*
 * Renders a settings screen where the user enters a Groq key, a Gemini key and, optionally, model
 * names, all read from and written to core.store. Each text field writes its trimmed value to the
 * store on every keystroke. The save buttons write the same value again and only set the status
 * text beside each card. The Groq save checks the first key with AiClient.testGroq and the Gemini
 * save checks its key with AiClient.testGemini, each in a coroutine that turns the result into that
 * status. The model fields appear only while the advanced toggle is on.
 */
// Lays out the Groq and Gemini key cards with their status pills, and the optional model-name fields.
@Composable
fun ConnectionsScreen(core: DevCore, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These local copies hold the raw typed text, untrimmed, while the store gets the trimmed
    // form, so a key typed with spaces still displays as typed.
    var gemini by remember { mutableStateOf(core.store.geminiKey.value) }
    var groq by remember { mutableStateOf(core.store.groqKeys.value) }
    // The status starts as "Saved" only when the store already holds a non-blank key; otherwise it
    // is empty. The matching ok flag starts as null, meaning no check result yet.
    var gStatus by remember { mutableStateOf(if (core.store.geminiKey.value.isBlank()) "" else "Saved") }
    var qStatus by remember { mutableStateOf(if (core.store.groqKeys.value.isBlank()) "" else "Saved") }
    var gOk by remember { mutableStateOf<Boolean?>(null) }
    var qOk by remember { mutableStateOf<Boolean?>(null) }
    var editModels by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenHeader("Connections", onBack)
        Text("Dev aapki apni keys se baat karta hai. Keys sirf is phone par save hoti hain. Bina key ke Dev jawab nahi dega.", color = DevColors.muted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))

        // Groq key block: several keys, a live check of the first one and the key link.
        GlassCard {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("Chat - Groq keys", color = DevColors.text, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        StatusPill(qStatus, qOk)
                    }
                    Text("Fast replies. Kai keys comma (,) se alag karke daal sakte ho, ek limit hit kare to dusri use hogi.",
                        color = DevColors.muted, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    // Every edit trims and persists the keys immediately, so leaving the screen
                    // without pressing save still keeps the latest text.
                    OutlinedTextField(
                        value = groq,
                        onValueChange = { groq = it; core.store.groqKeys.update(it.trim()) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Groq API keys") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("Save Groq keys") {
                        core.store.groqKeys.update(groq.trim())
                        // Only the first non-empty key is verified
                        val k = groq.split(",", "\n", " ").map { it.trim() }.firstOrNull { it.isNotEmpty() }
                        // With no usable key, the status is cleared and ok reset to null, and no
                        // network check is started.
                        if (k == null) { qStatus = ""; qOk = null }
                        else {
                            qStatus = "Checking…"; qOk = null
                            scope.launch { val r = AiClient.testGroq(k); qOk = r.first
                                // r.first decides the outcome, and on failure r.second is shown
                                // cut to its first 60 characters.
                                qStatus = if (r.first) "Verified" else "Not working: ${r.second.take(60)}" }
                        }
                    }
                    TextButton(onClick = { openUrl(ctx, "https://console.groq.com/keys") }) { Text("Get Groq key") }
        }
        Spacer(Modifier.height(12.dp))

        GlassCard {
            Row(verticalAlignment = Alignment.Top) {
                Text("Gemini key", modifier = Modifier.weight(1f), color = DevColors.text, fontSize = 16.sp)
                StatusPill(gStatus, gOk)
            }
            Text("Backup AI. Groq na chale ya key na ho to Gemini jawab dega.", color = DevColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = gemini, onValueChange = { gemini = it; core.store.geminiKey.update(it.trim()) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Gemini API key") }, visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Save Gemini key", onClick = {
                core.store.geminiKey.update(gemini.trim())
                if (gemini.trim().isBlank()) { gStatus = ""; gOk = null } else { gStatus = "Checking…"; gOk = null
                    // The scope comes from rememberCoroutineScope, so the check is cancelled if
                    // the screen leaves composition. AiClient.testGemini gives a pass flag and a
                    // message: the flag goes to gOk and the status line reads "Verified", or the
                    // failure text cut to 60 characters.
                    scope.launch { val r = AiClient.testGemini(gemini.trim())
                        gOk = r.first
                        // Failure text from r.second is cut to 60 characters.
                        gStatus = if (r.first) "Verified" else "Not working: ${r.second.take(60)}"
                    }
                }
            })
            TextButton(onClick = { openUrl(ctx, "https://aistudio.google.com/app/apikey") }) { Text("Google AI Studio ↗ se free key lein") }
        }
        Spacer(Modifier.height(8.dp))
        // The toggle only flips visibility. The key fields above are unaffected.
        TextButton(onClick = { editModels = !editModels }) { Text(if (editModels) "Hide model names" else "Advanced: model names") }
        if (editModels) {
            // This state is remembered inside the if block, so hiding the section drops it.
            // Showing it again re-reads the store, which already holds every trimmed edit.
            var groqModel by remember { mutableStateOf(core.store.groqModel.value) }
            var geminiModel by remember { mutableStateOf(core.store.geminiModel.value) }
            OutlinedTextField(
                value = groqModel, onValueChange = { groqModel = it; core.store.groqModel.update(it.trim()) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Groq model") }, singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // A blank Gemini model is still written to the store as an empty string. The label
            // marks this field as optional.
            OutlinedTextField(
                value = geminiModel,
                onValueChange = { geminiModel = it; core.store.geminiModel.update(it.trim()) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Gemini model (fallback, optional)") }, singleLine = true,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/*
 * Builds the scrolling voice-and-language settings screen for the assistant. It reads every shown
 * value from core.store and writes changes back through each field's update call. Rows either flip
 * store flags directly, move to other screens through navigate, open Android system settings with
 * intents, or set the local dialog key. After the column is laid out, a when block turns that key
 * into the matching edit or choice dialog; each dialog writes its result to the store and clears
 * the key to close itself. Turning always-on listening on or off also drives core.voice and starts
 * or stops AssistantService.
 */
/* ================= Voice & Language ================= */

@Composable
fun VoiceLanguageScreen(core: DevCore, navigate: (Screen) -> Unit, onBack: () -> Unit) {
    // The context is used to launch the system settings intents, to start and stop
    // AssistantService, and to check the overlay permission.
    val ctx = LocalContext.current
    val s = core.store
    // Language, personality and style are resolved on each recomposition from the stored ids, so
    // subtitles and the voice list follow store changes without extra state.
    val lang = Languages.resolve(s.language.value, s.customLanguage.value, s.customLangNote.value)
    val pers = Personalities.find(s.personality.value, s.customPersonality.value)
    val style = ResponseStyles.find(s.responseStyle.value)
    // An empty string means no dialog is open; the rows set it to "name", "user", "wake", "voice"
    // or "livemodel", and the when block at the end shows that dialog.
    var dialog by remember { mutableStateOf("") }
    // Gender word reused in labels, e.g. "Female assistant ka naam" and "Auto (Female)" when
    // isMale() is false.
    val gWord = if (s.isMale()) "Male" else "Female"

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    ) {
        ScreenHeader("Voice & language", onBack)

        // Assistant gender
        GlassCard {
            Text("Assistant kaun?", color = DevColors.text, fontSize = 17.sp)
            Text(
                "Male: \"main karta hu, karunga\" bolega.  Female: \"main karti hu, karungi\" bolegi. " +
                "Awaaz bhi badal jayegi.",
                color = DevColors.muted, fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Selection comes only from isMale(), so exactly one of the two cards is
                // highlighted; a blank stored name shows the default name instead.
                GenderCard(
                    emoji = "\uD83D\uDC69",
                    name = s.femaleName.value.ifBlank { "Ziya" },
                    label = "Female",
                    selected = !s.isMale(),
                    modifier = Modifier.weight(1f),
                    onClick = { core.setGender("female") }
                )
                GenderCard(
                    emoji = "\uD83D\uDC68",
                    name = s.maleName.value.ifBlank { "Steve" },
                    label = "Male",
                    selected = s.isMale(),
                    modifier = Modifier.weight(1f),
                    onClick = { core.setGender("male") }
                )
            }
        }

        // User identity — self-reference agreement
        SettingRow("\uD83E\uDDD1", "Your name",
            s.userName.value.ifBlank { "Not set" }) { dialog = "user" }
        GlassCard {
            Text("Aap kaun ho?", color = DevColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Taaki ${s.assistantName.value} aapko sahi tarah bulaye (jaise \"aap kar rahe the\" " +
                "ya \"kar rahi thi\"). Nahi bataoge to wo andaza nahi lagayega.",
                color = DevColors.muted, fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The empty-string value stands for the choice not to say, so a user whose
                // userGender is "" sees that third chip selected.
                listOf("male" to "\uD83D\uDC68 Ladka", "female" to "\uD83D\uDC69 Ladki", "" to "Nahi batana").forEach { (v, l) ->
                    val sel = s.userGender.value == v
                    // The selected chip gets the accent fill with dark text and bold weight; the
                    // other chips use the translucent glass style.
                    val chip = if (sel) Modifier.accentFill(RoundedCornerShape(50))
                               else Modifier.glass(RoundedCornerShape(50), 0.8f)
                    Text(l,
                        modifier = chip.clickable { s.userGender.update(v) }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        color = if (sel) Color(0xFF06122B) else DevColors.text,
                        fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }

        // Opens the "name" dialog, which ignores blank input.
        SettingRow("\u2728", "$gWord assistant ka naam", s.assistantName.value) { dialog = "name" }
        SettingRow(pers.emoji, "Personality", "${pers.name} • ${pers.desc}") { navigate(Screen.Personality) }
        SettingRow("\uD83C\uDF10", "Language", lang.label) { navigate(Screen.Language) }
        SettingRow(style.emoji, "Response style", "${style.name} • ${style.desc}") { navigate(Screen.ResponseStyle) }

        // Always-on background assistant
        SectionLabel("Background assistant")
        // AssistantService.set writes the store flag before the service call. Turning on also
        // clears the user-paused state in core.voice; turning off stops listening as a user
        // action, and stops the service unless the touch guard or a call still needs it.
        SwitchRow("\uD83D\uDEF0\uFE0F", "Hamesha sunta rahe",
            "App band ho ya phone lock, jab tak tum OFF na karo tab tak sunta rahega (notification dikhega)",
            s.alwaysOn.value) { on -> AssistantService.set(ctx, core, on) }
        SettingRow("\uD83D\uDD0B", "Battery restriction hatao",
            "Oppo/ColorOS me ye zaroori hai, warna phone service band kar deta hai") {
            // The app-specific battery exemption request is tried first; if starting it throws,
            // the general battery optimization settings list opens instead.
            try {
                ctx.startActivity(
                    Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                        Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
                ctx.startActivity(
                    Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        SwitchRow("\uD83D\uDD10", "Lock / background me secret code",
            "ON: phone lock ya app band ho to sirf code bolne ke baad hi jawab dega (4-5 log baat karein tab bhi chup rahega)",
            s.lockGate.value) { on -> s.lockGate.update(on) }
        val ownerSet = s.ownerVoice.value.isNotBlank()
        // There are three states. With no saved owner voice the row asks for setup; otherwise it
        // reports on or off from ownerVoiceOn. The tag and color below use the same checks, e.g. a
        // saved voice with ownerVoiceOn false shows "Off" in the warn color.
        val ownerDesc = when {
            !ownerSet -> "Ek baar apni awaaz record karo: phir background me sirf aapki awaaz sunega, baaki sab ko nahi"
            s.ownerVoiceOn.value -> "ON: sirf aapki awaaz suni jaati hai"
            else -> "Awaaz save hai, par OFF hai"
        }
        SettingRow("\uD83D\uDD12", "Meri awaaz (sirf boss ki sune)", ownerDesc,
            tag = if (!ownerSet) "Set karo" else if (s.ownerVoiceOn.value) "On" else "Off",
            color = if (ownerSet && s.ownerVoiceOn.value) DevColors.good else DevColors.warn
        ) { navigate(Screen.VoiceLock) }
        // This checks the raw wakePhrase, while the Listening section shows wakeEffective(). Both
        // rows open the same "wake" dialog.
        val wakeDesc = if (s.wakePhrase.value.isBlank())
            "Set nahi hai: background me hamesha jawab dega. Code likho to sirf code ke baad bolega."
        else "\"${s.wakePhrase.value}\" bolo to jaag jayega. Lock karte hi dobara shant."
        SettingRow("\uD83D\uDDDD\uFE0F", "Secret code", wakeDesc) { dialog = "wake" }
        // The permission is read during composition, so the On/Off tag reflects the state at the
        // last recomposition.
        val canOverlay = Settings.canDrawOverlays(ctx)
        SettingRow("\uD83E\uDE9F", "Doosre apps ke upar (zaroori)",
            "Iske bina background me app/YouTube kholne wale kaam Android rok deta hai",
            tag = if (canOverlay) "On" else "Off",
            color = if (canOverlay) DevColors.good else DevColors.warn) {
            // A failure to open the overlay permission screen is swallowed and the tap does
            // nothing.
            try {
                ctx.startActivity(
                    Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {}
        }

        // Instant voice via Gemini Live
        SectionLabel("Instant voice")
        SwitchRow("\u26A1", "Gemini Live (turant reply)",
            "Seedhe Gemini se baat, bolte hi jawab shuru. Gemini key chahiye",
            s.liveMode.value) { s.liveMode.update(it) }
        SwitchRow("\uD83C\uDFA7", "Beech me tok sakte ho",
            "Sirf earphones ke saath ON karo, warna apni hi awaaz sunke ruk jata hai",
            s.liveBargeIn.value) { s.liveBargeIn.update(it) }
        // The stored value "auto" is shown with a friendlier label; any other model name is shown
        // as typed.
        SettingRow(
            "\uD83E\uDDE0", "Live model",
            if (s.liveModel.value == "auto") "Auto (best available)" else s.liveModel.value
        ) { dialog = "livemodel" }

        SectionLabel("How it sounds")
        // Example: with engine "gemini" and a stored Gemini voice name, the subtitle reads "Gemini
        // • <voice name> • …"; with any other engine it starts with "Phone voice".
        val voiceSub = (if (s.voiceEngine.value == "gemini") "Gemini • ${s.geminiVoice.value}" else "Phone voice") +
            " • ${if (s.isMale()) "16" else "14"} voices"
        SettingRow("\u2728", "Voice studio", voiceSub) { navigate(Screen.VoiceStudio) }

        SettingRow("\uD83D\uDDE3\uFE0F", "Phone voice (offline)",
            s.voiceName.value.ifBlank { "Auto ($gWord)" }) { dialog = "voice" }
        GlassCard {
            // Formatted to two decimals, e.g. a speed of 1.0 shows "1.00x".
            Text("Speech speed: ${"%.2f".format(s.speed.value)}x", color = DevColors.text)
            // Each slider move writes straight to the store, with speed kept between 0.5 and 2.0.
            Slider(value = s.speed.value, onValueChange = { s.speed.update(it) }, valueRange = 0.5f..2.0f)
            // The volume is stored as 0 to 1 and truncated to a percent, e.g. 0.756 shows 75%.
            Text("Voice volume: ${(s.volume.value * 100).toInt()}%", color = DevColors.text)
            Slider(value = s.volume.value, onValueChange = { s.volume.update(it) }, valueRange = 0f..1f)
            PrimaryButton("\uD83D\uDD0A  Test voice") {
                // Speaks a greeting with the assistant's name.
                val n = s.assistantName.value
                val hi = if (s.isMale()) "main $n hu" else "main $n hu"
                core.speakText("Namaste, $hi. Bataiye, main aapki kya madad karu?")
            }
            Spacer(Modifier.height(8.dp))
            // The status text turns green when core.tts reports healthy and uses the warn color
            // otherwise.
            Text(core.tts.status,
                color = if (core.tts.healthy) DevColors.good else DevColors.warn, fontSize = 12.sp)

            // Buttons that open the system speech engine screens.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = { openTtsSettings(ctx) }) {
                    Text("Engine chuno / settings", color = DevColors.accent)
                }
                TextButton(onClick = { installVoiceData(ctx) }) {
                    Text("Naye voices install karein", color = DevColors.text)
                }
            }
        }

        SectionLabel("Listening")
        SwitchRow("\uD83D\uDC42", "Listen when the app opens",
            "App khulte hi sunna shuru", s.listenOnOpen.value) { s.listenOnOpen.update(it) }
        // The subtitle quotes the effective wake phrase, so it changes when the phrase is edited.
        SwitchRow("\uD83D\uDD14", "Require wake phrase",
            "Sirf '${s.wakeEffective()}' bolne par jawab", s.wakeRequired.value) { s.wakeRequired.update(it) }
        SettingRow("\uD83D\uDCA1", "Wake phrase", s.wakeEffective()) { dialog = "wake" }

        Text(
            "Note: ye wake phrase hi background ka secret code bhi hai. Standby me " +
            "awaaz Gemini ko jaati hai taaki code pehchana jaye, par kuch bolta ya " +
            "karta nahi.",
            modifier = Modifier.padding(top = 6.dp),
            color = DevColors.muted, fontSize = 12.sp
        )
        Spacer(Modifier.height(24.dp))
    }

    // The dialogs are placed after the column, so whichever one is open draws over the screen.
    when (dialog) {
        "name" -> TextEditDialog("$gWord assistant ka naam", s.assistantName.value, onDismiss = { dialog = "" }) {
            // The semicolon ends the if, so the dialog closes even when the input is blank; a
            // blank name just leaves the old one in place.
            if (it.isNotBlank()) s.assistantName.update(it); dialog = ""
        }
        "user" -> TextEditDialog("Your name", s.userName.value, onDismiss = { dialog = "" }) {
            s.userName.update(it); dialog = ""
        }
        "wake" -> TextEditDialog("Wake phrase", s.wakeEffective(), onDismiss = { dialog = "" }) {
            s.wakePhrase.update(it.lowercase()); dialog = ""
        }
        "voice" -> {
            // Only voices matching the current language's TTS tag are offered. The first option,
            // with an empty name, means automatic selection.
            val voices = core.tts.voicesFor(lang.ttsTag).toList()
            val options = listOf("" to "Auto ($gWord)") +
                voices.map { it.name to "${it.name} • ${it.locale.toLanguageTag()}" }
            ChoiceDialog("Voice", options, s.voiceName.value, onDismiss = { dialog = "" }) {
                // The choice is stored before the sample line is spoken, then the dialog closes.
                s.voiceName.update(it)
                // The phone engine is chosen too, as the Voice studio's phone voice list does.
                s.voiceEngine.update("phone")
                core.speakText("Namaste, yeh meri awaaz hai.")
                dialog = ""
            }
        }
        "livemodel" -> TextEditDialog(
            "Live model (auto = khud chune)",
            s.liveModel.value, onDismiss = { dialog = "" }
        ) {
            // Input is trimmed, so " model-x " is stored as "model-x", and empty or
            // whitespace-only input is stored as "auto".
            val fixed = it.trim()
            // Blank input falls back to "auto".
            s.liveModel.update(if (fixed.isBlank()) "auto" else fixed); dialog = ""
        }
        else -> {}
    }
}

/*
 * Builds the privacy settings screen, which is a scrollable column holding a header, an
 * information card about data handling, and a reset row. One remembered `confirm` flag links the
 * reset row to a confirmation dialog. Only that dialog's Clear button wipes chats and stored data
 * through `DevCore`, and it then hands control to `onReset`.
 */
// A granted permission row is not clickable; only missing permissions can be requested.
@Composable
private fun PermRow(icon: String, title: String, sub: String, ok: Boolean, onRequest: () -> Unit) =
    SettingRow(icon, title, sub, if (ok) "Allowed" else "Allow", if (ok) DevColors.good else DevColors.warn, if (ok) null else onRequest)

// =====================================================================
// PRIVACY
// =====================================================================
@Composable
fun PrivacyScreen(core: DevCore, onBack: () -> Unit, onReset: () -> Unit) {
    // `remember` keeps this flag across recompositions, so the dialog stays open until one of its
    // buttons or a dismiss sets the flag back to false.
    var confirm by remember { mutableStateOf(false) }
    // `verticalScroll` lets the content scroll when it is taller than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
    ) {
        ScreenHeader("Privacy & data", onBack)
        GlassCard {
            Text(
                "DEV ek AI coding assistant hai. Aapki chats aur code aapke LLM provider " +
                    "(OpenAI / Anthropic / Google / OpenRouter) tak jaate hain jo aapne khud select kiye hain. " +
                    "{N} core koi third-party analytics ya ad SDK use nahi karta; saara data device par rehta hai.",
                style = Typography.caption1, color = DevColors.muted,
            )
        }
        SectionLabel("Reset")
        // Tapping this row only raises the confirmation flag, so nothing is erased yet.
        SettingRow("🗑️", "Clear all app data", "Keys, chats aur settings erase",
            onClick = { confirm = true })
    }
    // Clear empties chat before store, closes the dialog, and only then calls `onReset`, so the
    // caller acts after both clears have returned; Cancel and outside taps just reset the flag.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text("Clear everything?", color = DevColors.text) },
        text = { Text("Saare keys, chats aur settings delete ho jayenge.", color = DevColors.muted) },
        confirmButton = {
            TextButton(onClick = { core.chat.clearAll(); core.store.clearAll(); confirm = false; onReset() }) {
                Text("Clear", color = DevColors.bad)
            }
        },
        dismissButton = {
            TextButton(onClick = { confirm = false }) { Text("Cancel", color = DevColors.muted) }
        },
    )
}

/*
 * Logs out by passing the shared DevCore store to AuthClient.logout.
 */
suspend fun signOut(core: DevCore) {
    AuthClient.logout(core.store)
}

/**
 * Runs one quick-action test of the Phone control screen through ActionExecutor, with the given
 * params as the action's map, and puts the reply text into result so it shows under the buttons.
 */
private fun phoneControlAct(ctx: Context, core: DevCore, result: MutableState<String>, type: String,
                            vararg params: Pair<String, String>) {
    result.value = ActionExecutor.execute(ctx, core.store, DevAction(type, mapOf(*params))).message
}

/** One capability line: a small accent icon and its text. */
@Composable
fun Chip(text: String, icon: ImageVector) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = DevColors.cyan, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = DevColors.text, fontSize = 13.sp)
    }
}

/** Assistant gender choice: emoji, the assistant's name and the gender word; the selected card gets the accent fill. */
@Composable
fun GenderCard(emoji: String, name: String, label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier.clip(shape)
            .then(if (selected) Modifier.accentFill(shape) else Modifier.glass(shape, 0.8f))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 30.sp)
        Spacer(Modifier.height(6.dp))
        Text(name, color = if (selected) Color(0xFF06122B) else DevColors.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = if (selected) Color(0xFF06122B) else DevColors.muted, fontSize = 12.sp)
    }
}

/** Small text styles used by the settings screens. */
object Typography {
    val caption1 = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
}
