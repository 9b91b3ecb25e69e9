/*
 * Renders a scrollable permissions screen that shows the grant state of the microphone, contacts,
 * phone-call and notification permissions and of the accessibility service. Tapping a
 * runtime-permission row passes that permission's name to the caller's request callback.
 * Accessibility and App info open system settings instead. Grant states are cached per tick value,
 * so the caller must change tick after a permission result or a return from settings for the rows
 * to refresh.
 */
package com.taltenia.dev.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.service.DevAccessibilityService

// Lists the app's permissions with their grant state; grant states are re-read whenever tick changes.
@Composable fun PermissionsScreen(core: DevCore, tick: Int, request: (Array<String>) -> Unit, onBack: () -> Unit) {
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
            request(arrayOf(Manifest.permission.RECORD_AUDIO))
        }
        PermRow("👥", "Contacts", "Naam bolne par number dhundhne ke liye", contacts) {
            request(arrayOf(Manifest.permission.READ_CONTACTS))
        }
        PermRow("📞", "Phone calls", "Direct call lagane ke liye", phone) {
            request(arrayOf(Manifest.permission.CALL_PHONE))
        }
        PermRow("🔔", "Notifications", "Reminders aur alerts", notif) {
            // Below API 33 a tap does nothing, because there is no runtime permission to ask for.
            if (Build.VERSION.SDK_INT >= 33) request(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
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
