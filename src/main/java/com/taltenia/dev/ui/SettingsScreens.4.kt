/*
 * Builds a scrolling settings screen for phone control. It shows whether the accessibility service
 * is on and opens the system accessibility settings, the permissions screen or a dialog for the
 * stored default country code. The quick action buttons pass an action name, sometimes with an app
 * name, to phoneControlAct together with a shared result state, and that result text appears under
 * the buttons. The caller's tick value is the only thing that makes the accessibility status get
 * read again.
 */
package com.taltenia.dev.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Message
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.service.DevAccessibilityService

// Phone control screen: accessibility row, quick action buttons and country code dialog.
@Composable
fun PhoneControlScreen(core: DevCore, tick: Int, nav: (Screen) -> Unit, onBack: () -> Unit) {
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
        SettingRow("🛡️", "App permissions", "Mic, contacts, phone calls") { nav(Screen.Permissions) }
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
