/*
 * Shows one screen at a time from a remembered `screen` value, and the callbacks handed to each
 * screen change that value to move around. Back goes to the screen given by parentOf, except
 * OrbStyle, which goes back to orbReturn. On start it applies the voice settings, may start
 * listening, asks once for voice lock and schedules the Planner. It also jumps to Site whenever
 * core.pendingSite changes. Astro, Doctor, Calls and Site show PlanScreen instead of their feature
 * when core.store.allow denies it. The bottom Dock appears only on the tab screens.
 */
package com.taltenia.dev.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.Planner
import com.taltenia.dev.voice.VState

/**
 * Gives the screen that back leads to. The when is an expression with a return value, so it must
 * cover every Screen case to compile, and a new screen needs an entry here.
 */
private fun parentOf(s: Screen): Screen = when (s) {
    // These return to VoiceLang, which in turn returns to Settings, so back from Language takes
    // two presses to reach Settings.
    Screen.VoiceStudio, Screen.ResponseStyle, Screen.Language,
    Screen.Personality -> Screen.VoiceLang
    Screen.OrbStyle -> Screen.LookFeel
    // Pro items parent = Home
    Screen.Site, Screen.Planner, Screen.Profile -> Screen.Home
    // Sub-pages of Settings return to Settings.
    Screen.VoiceLock, Screen.VoiceLang, Screen.Connections, Screen.LookFeel,
    Screen.PhoneControl, Screen.Permissions, Screen.Privacy,
    Screen.Guard, Screen.Plans, Screen.ChatsMemory -> Screen.Settings
    // Main tabs and the Pro features return to Home. Home maps to itself, but the back handler is
    // turned off on Home, so that entry is never used for back.
    Screen.Chat, Screen.History, Screen.Settings, Screen.Home, Screen.Live,
    Screen.Studio, Screen.Astro, Screen.Doctor, Screen.Calls -> Screen.Home
}

/** Tab wale screens — inke neeche hi bottom Dock dikhega. */
private val tabs = setOf(Screen.Home, Screen.Chat, Screen.History, Screen.Settings)

/**
 * tick is a key for the mic check below and is passed on to several screens. The caller must
 * change it, for example after a permission result, so that granted permissions are read again.
 */
@Composable
fun DevRoot(
    core: DevCore,
    tick: Int,
    requestPerms: (Array<String>) -> Unit,
    onReset: () -> Unit,
) {
    // Kept with remember, not rememberSaveable, so the current screen lasts through recomposition
    // but goes back to Home when the activity is recreated.
    var screen by remember { mutableStateOf(Screen.Home) }
    // Orb-style screen kahan se khuli (Live / Home) — back wahi jaye, sidha Home nahi.
    var orbReturn by remember { mutableStateOf(Screen.LookFeel) }
    val ctx = LocalContext.current
    // The permission is checked again only when tick changes. A grant made outside this flow is
    // not seen until the caller bumps tick.
    val micGranted = remember(tick) {
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    // Keyed on Unit, so it runs once, with the micGranted value of the first composition. If the
    // mic is granted later, listening is not started here.
    LaunchedEffect(Unit) {
        core.applyVoiceSettings()
        if (core.store.listenOnOpen.value && micGranted) core.voice.start()
    }

    // Holds the text that Home or Personality passes to PlanScreen. It is cleared when PlanScreen
    // goes back, so Plans opened from Settings shows no stale note.
    var planNote by remember { mutableStateOf("") }

    // Mic granted and no owner voice recorded yet: ask once and open the voice-lock screen.
    LaunchedEffect(micGranted) {
        // Keyed on micGranted, so this runs at start and again when the permission changes from
        // denied to granted. The prompt opens only while no owner voice is stored.
        if (micGranted && !core.store.ownerVoiceAsked.value &&
            core.store.ownerVoice.value.isBlank()
        ) {
            // The asked flag is saved before the screen opens, so the prompt is shown only once,
            // even if the user leaves without recording.
            core.store.ownerVoiceAsked.update(true)
            // Any listening is stopped before the voice-lock screen opens.
            core.voice.stopByUser()
            screen = Screen.VoiceLock
        }
    }

    // Back is caught on every screen except Home. On Home, back falls through to the default
    // system handling.
    val hasSubNav = screen != Screen.Home
    BackHandler(enabled = hasSubNav) {
        // sub-pages se back hamesha apne parent tab pe — Orb ka back usi screen pe
        screen = if (screen == Screen.OrbStyle) orbReturn else parentOf(screen)
    }

    // Planner ko ek baar schedule karo
    LaunchedEffect(Unit) { Planner.schedule(ctx.applicationContext) }
    // Naya website ready ho to Site tab khud khul jaye
    val newSite = core.pendingSite
    // Runs again only when pendingSite becomes a different value. Null is ignored, and the same
    // value set again does not reopen Site. If website is not allowed, the Site branch below shows
    // PlanScreen.
    LaunchedEffect(newSite) { if (newSite != null) screen = Screen.Site }

    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box, so it sits behind all the content.
        AuroraBackdrop()

        // The system bar and keyboard insets keep both the screen and the Dock clear of the status
        // bar, the navigation bar and the keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
        ) {
            // Weight 1 gives the screen all the height left over after the Dock.
            Box(Modifier.weight(1f)) {
                // Home and Profile both show HomeScreen, and showProfile tells them apart.
                // onProfile opens Profile only from Home in the neural layout. Otherwise,
                // including from Profile itself, it opens Settings. onMic and onRequestMic ask for
                // the same permission.
                when (screen) {
                    // ---- main tabs ----
                    Screen.Home, Screen.Profile -> HomeScreen(
                        core, micGranted,
                        onVoice = { toggleVoice(core, micGranted, requestPerms) },
                        onOpenLive = { screen = Screen.Live },
                        onOpenChat = { screen = Screen.Chat },
                        onOpenPhone = { screen = Screen.PhoneControl },
                        onOpenConnect = { screen = Screen.Connections },
                        onOpenPersonality = { screen = Screen.Personality },
                        onOrbStyles = { orbReturn = Screen.Home; screen = Screen.OrbStyle },
                        onProfile = {
                            // neural home me profile dikhaao, baaki jagah settings
                            screen = if (DevColors.layout == "neural" &&
                                screen == Screen.Home) Screen.Profile else Screen.Settings
                        },
                        onStudio = { screen = Screen.Studio },
                        onPlans = { planNote = it; screen = Screen.Plans },
                        onDoctor = { screen = Screen.Doctor },
                        onAstro = { screen = Screen.Astro },
                        onCalls = { screen = Screen.Calls },
                        onMic = { requestPerms(arrayOf(Manifest.permission.RECORD_AUDIO)) },
                        onRequestMic = { requestPerms(arrayOf(Manifest.permission.RECORD_AUDIO)) },
                        showProfile = screen == Screen.Profile,
                        onOpenHistory = { screen = Screen.History },
                        onCloseProfile = { screen = Screen.Home },
                        onOpenPlanner = { screen = Screen.Planner },
                    )
                    Screen.Chat -> ChatScreen(core)
                    Screen.History -> HistoryScreen(core) { screen = Screen.Chat }
                    // The screen setter is passed straight through, so SettingsScreen can open any
                    // Screen.
                    Screen.Settings -> SettingsScreen(core, tick) { screen = it }

                    // ---- settings sub-pages ----
                    Screen.Connections ->
                        ScreenPad { ConnectionsScreen(core) { screen = Screen.Settings } }
                    // onOpenPermissions takes any Screen, not only Permissions.
                    Screen.PhoneControl ->
                        PhoneControlScreen(core, tick, onOpenPermissions = { screen = it }) { screen = Screen.Settings }
                    Screen.Permissions ->
                        PermissionsScreen(core, tick, onRequest = requestPerms) { screen = Screen.Settings }
                    Screen.Privacy ->
                        PrivacyScreen(core, onBack = { screen = Screen.Settings }, onReset = onReset)

                    // navigate lets this page open any Screen, such as its Language or
                    // ResponseStyle sub-pages.
                    Screen.VoiceLang ->
                        VoiceLanguageScreen(core, navigate = { dest -> screen = dest }) { screen = Screen.Settings }
                    Screen.Language ->
                        LanguageScreen(core) { screen = Screen.VoiceLang }
                    Screen.ResponseStyle ->
                        ResponseStyleScreen(core) { screen = Screen.VoiceLang }
                    // Back goes to Settings, even when the startup prompt opened this page from
                    // Home.
                    Screen.VoiceLock ->
                        VoiceLockScreen(core) { screen = Screen.Settings }
                    Screen.Personality ->
                        PersonalityScreen(
                            core,
                            onUpgrade = { note -> planNote = note; screen = Screen.Plans },
                            onBack = { screen = Screen.VoiceLang },
                        )
                    Screen.LookFeel ->
                        LookFeelScreen(core, navigate = { s -> screen = s }) { screen = Screen.Settings }
                    Screen.ChatsMemory ->
                        ChatsMemoryScreen(core) { screen = Screen.Settings }
                    Screen.VoiceStudio ->
                        VoiceStudioScreen(core) { screen = Screen.VoiceLang }
                    Screen.OrbStyle ->
                        // orbReturn se hi khulti hai (Home ya Live) — sidha Home nahi
                        OrbStyleScreen(core) { screen = orbReturn }
                    Screen.Guard ->
                        GuardScreen(core, tick) { screen = Screen.Settings }
                    Screen.Plans ->
                        PlanScreen(core, tick, false, onBack = { planNote = ""; screen = Screen.Settings }, note = planNote)
                    Screen.Planner ->
                        PlannerScreen(core, tick, onBack = { screen = Screen.Home })
                    // Access is checked on every recomposition. When it is denied, `screen` stays
                    // Astro and PlanScreen is drawn in its place with a fixed note, so system back
                    // still follows parentOf to Home.
                    Screen.Astro ->
                        if (core.store.allow("astro"))
                            AstroScreen(core, onBack = { screen = Screen.Home },
                                onChat = { screen = Screen.Chat })
                        else
                            PlanScreen(core, tick, false, note = "AI Astrologer sirf Premium plan me milta hai",
                                onBack = { screen = Screen.Home })
                    Screen.Doctor ->
                        if (core.store.allow("doctor"))
                            DoctorScreen(core, onBack = { screen = Screen.Home },
                                onChat = { screen = Screen.Chat })
                        else
                            PlanScreen(core, tick, false,
                                note = "AI Doctor Golden ya Premium plan me milta hai",
                                onBack = { screen = Screen.Home })
                    Screen.Calls ->
                        if (core.store.allow("call"))
                            // Permission requests go to the same requestPerms the activity
                            // supplied.
                            CallsScreen(core, tick, requestPerms = requestPerms,
                                onBack = { screen = Screen.Home })
                        else
                            PlanScreen(core, tick, false,
                                note = "Call Assistant sirf Premium plan me milta hai",
                                onBack = { screen = Screen.Home })
                    Screen.Site ->
                        if (core.store.allow("website"))
                            SiteScreen(core) { screen = Screen.Home }
                        else
                            PlanScreen(core, tick, false,
                                note = "Website Builder Golden ya Premium plan me milta hai",
                                onBack = { screen = Screen.Home })
                    Screen.Studio ->
                        StudioScreen(core) { screen = Screen.Home }
                    // Both onClose and onHome go to Home.
                    Screen.Live -> LiveScreen(
                        core, onClose = { screen = Screen.Home },
                        onHome = { screen = Screen.Home },
                        onOrbStyles = { orbReturn = Screen.Live; screen = Screen.OrbStyle },
                    )
                }
            }

            // Bottom dock only on the tab screens; the Orb opens the Live screen.
            // Neural layout ke Home pe dock nahi.
            if (screen in tabs && !(DevColors.layout == "neural" && screen == Screen.Home)) {
                // onOrb first starts voice, or asks for the mic, when voice is not active. It then
                // opens Live if voice is active or the mic is granted. Example: mic not granted,
                // so the permission is requested, active and micGranted are both false, and the
                // screen stays where it is.
                Dock(
                    current = screen,
                    core = core,
                    onSelect = { screen = it },
                    onOrb = {
                        if (!core.voice.active) toggleVoice(core, micGranted, requestPerms)
                        if (core.voice.active || micGranted) screen = Screen.Live
                    },
                )
            }
        }
    }
}

/**
 * There are three cases. If active, it stops. If the mic is granted, it applies the settings and
 * starts. Otherwise it asks for RECORD_AUDIO and does not start, so the user must tap again after
 * granting.
 */
private fun toggleVoice(
    core: DevCore,
    micGranted: Boolean,
    requestPerms: (Array<String>) -> Unit,
) {
    if (core.voice.active) {
        core.voice.stopByUser()
    } else if (micGranted) {
        // Settings are applied again just before start, so changes made since the startup effect
        // take effect.
        core.applyVoiceSettings()
        core.voice.start()
    } else {
        requestPerms(arrayOf(Manifest.permission.RECORD_AUDIO))
    }
}

@Composable
private fun ScreenPad(content: @Composable () -> Unit) {
    // Fills the weighted screen area. Only the Connections branch wraps its content in this.
    Box(Modifier.fillMaxSize()) { content() }
}

@Composable
private fun Dock(
    current: Screen,
    core: DevCore,
    onSelect: (Screen) -> Unit,
    onOrb: () -> Unit,
) {
    // Five slots of equal weight, with the orb in the middle between two tabs on each side. A
    // slightly see-through background goes over the backdrop.
    Column(
        Modifier
            .fillMaxWidth()
            .background(DevColors.bg.copy(alpha = 0.96f)),
    ) {
        // Neon separator line
        Box(
            Modifier.fillMaxWidth().height(1.5.dp).background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Transparent, DevColors.cyan,
                        DevColors.violet, Color.Transparent,
                    ),
                ),
            ),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DockItem("🏠", "Home", current == Screen.Home, Modifier.weight(1f)) { onSelect(Screen.Home) }
            DockItem("💬", "Chat", current == Screen.Chat, Modifier.weight(1f)) { onSelect(Screen.Chat) }

            // The whole middle slot is the tap target for onOrb, not just the orb drawing.
            Box(Modifier.weight(1f).clickable(onClick = onOrb), contentAlignment = Alignment.Center) {
                // When voice is inactive the orb always shows Idle, whatever state the voice last
                // had.
                val s = if (core.voice.active) core.voice.state else VState.Idle
                Orb(s, core.voice.level, size = 58.dp)
            }

            DockItem("🕘", "History", current == Screen.History, Modifier.weight(1f)) { onSelect(Screen.History) }
            DockItem("⚙️", "Settings", current == Screen.Settings, Modifier.weight(1f)) { onSelect(Screen.Settings) }
        }
    }
}

@Composable
private fun DockItem(
    icon: String, label: String, selected: Boolean, modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape is used for the clip, the highlight background and the border, so all three share
    // the same rounded corners.
    val shape = RoundedCornerShape(18.dp)
    // The clip comes before clickable, so the ripple stays inside the rounded corners. The padding
    // comes after clickable, so the padded area can also be tapped. An unselected item adds an
    // empty Modifier in then.
    Column(
        modifier
            .clip(shape)
            .then(
                if (selected) Modifier
                    .background(
                        Brush.verticalGradient(
                            listOf(DevColors.cyan.copy(alpha = 0.22f), Color.Transparent),
                        ),
                        shape,
                    )
                    .border(1.dp, DevColors.cyan.copy(alpha = 0.5f), shape)
                else Modifier
            )
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, fontSize = 19.sp)
        // Selection changes both the label colour and its weight, as well as the background.
        Text(
            label, fontSize = 10.sp,
            color = if (selected) DevColors.cyan else DevColors.muted,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
