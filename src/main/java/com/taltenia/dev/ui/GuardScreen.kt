/*
 * Renders the Touch Guard screen: the guard's status with an on/off button, the touch-block
 * switch, the permissions the guard relies on (camera for photos, overlay or accessibility for
 * catching touches) and the list of caught incidents with their photos. All state lives in Guard
 * and the store; reads are cached with remember keyed on a local rev counter bumped after each
 * write, Guard.rev (bumped when an incident is logged, even while this screen is open) and the
 * caller's tick for permission states.
 */
package com.taltenia.dev.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.taltenia.dev.DevCore
import com.taltenia.dev.service.DevAccessibilityService
import com.taltenia.dev.service.Guard
import java.io.File

/**
 * Shows the guard screen. tick comes from the caller and is used only as a key to recheck the
 * three permission states.
 */
@Composable
fun GuardScreen(core: DevCore, tick: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val s = core.store
    // Refresh counter for reads after a write made from this screen.
    var rev by remember { mutableStateOf(0) }
    // Guard.rev is used as a remember key, so the incident list and the status report are rebuilt
    // whenever it has changed since the last composition.
    val grev = Guard.rev
    // The permission result is not read. Any answer bumps rev, which makes camOk check the camera
    // permission again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { rev++ }

    // Each permission check reruns only when rev or tick changes. A change made in system Settings
    // therefore shows only after the caller's tick moves or this screen writes something.
    val camOk = remember(rev, tick) {
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
    val overlayOk = remember(rev, tick) { Settings.canDrawOverlays(ctx) }
    val accOk = remember(rev, tick) { DevAccessibilityService.isEnabled(ctx) }
    // Newest first for the list.
    val hits = remember(rev, grev) { Guard.hits(ctx).reversed() }
    // The report is also keyed on guardOn, so it is rebuilt when the guard is switched from
    // somewhere other than this screen.
    val said = remember(rev, grev, s.guardOn.value) { Guard.report(ctx) }
    var msg by remember { mutableStateOf("") }
    // The incident whose photo is shown large, by its time.
    var open by remember { mutableStateOf<Long?>(null) }

    val on = s.guardOn.value
    // guardSince is stored as text. An empty or unparsable value becomes 0, which hides the
    // "since" pill.
    val since = s.guardSince.value.toLongOrNull() ?: 0L

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenHeader("\uD83D\uDEE1\uFE0F Touch Guard", onBack, "Koi chhuega, uthayega ya jagayega to photo + alert")

        // ---- Status ----
        GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (on) "Guard ON" else "Guard OFF", fontWeight = FontWeight.Bold, fontSize = 18.sp,
                    color = if (on) DevColors.good else DevColors.muted, modifier = Modifier.weight(1f))
                // The pill appears only while the guard is on and a start time above 0 is stored.
                if (on && since > 0) Pill("${Guard.time(since)} se", DevColors.cyan)
            }
            Text(said, fontSize = 14.sp, color = DevColors.text)
            PrimaryButton(if (on) "Guard band karo" else "\uD83D\uDEE1  Guard ON karo") {
                // start and stop each return a message, which is kept in msg and shown under the
                // button until the next press. Bumping rev afterwards refreshes the report and the
                // list.
                msg = if (on) Guard.stop(ctx) else Guard.start(ctx)
                rev++
            }
            if (msg.isNotBlank()) Text(msg, fontSize = 12.sp, color = DevColors.muted)
            Text("Bol kar bhi: \"Sarthi, main ja raha hu, phone guard karo\" ya \"koi aaya tha?\". " +
                "Band karne ke liye notification me \"Guard band karo\" dabao.",
                fontSize = 11.sp, color = DevColors.muted)
        }
        Spacer(Modifier.height(8.dp))
        SettingGroup {
            SwitchRow("\u270B", "Touch block",
                if (s.guardBlock.value) "Screen par parda: koi kuch khol nahi payega, har touch pakda jayega"
                else "Phone chalta rahega, sirf touch note hoga",
                s.guardBlock.value) {
                // The store is written first, then Guard.sync runs, then rev is bumped so the
                // reads on this screen refresh.
                s.guardBlock.update(it)
                // Swaps the overlay between the blocking sheet and the watch-only pixel.
                Guard.sync(ctx)
                rev++
            }
        }

        // ---- Permissions ----
        SectionLabel("Zaroori permissions")
        SettingGroup {
            SettingRow("\uD83D\uDCF7", "Camera", "Chhune wale ki front camera se photo",
                if (camOk) "Allowed" else "Allow", if (camOk) DevColors.good else DevColors.warn) {
                // When the camera is already allowed, tapping does nothing.
                if (!camOk) launcher.launch(Manifest.permission.CAMERA)
            }
            SettingRow("\uD83E\uDE9F", "Display over other apps", "Dusri apps par touch pakadne ke liye",
                if (overlayOk) "Allowed" else "Allow", if (overlayOk) DevColors.good else DevColors.warn) {
                // This opens the overlay settings for this package even if the permission is
                // already allowed. Any failure to start the activity is swallowed, so the tap then
                // does nothing.
                try {
                    ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
            }
            SettingRow("\u267F", "Accessibility", "Lock screen par bhi touch pakadne ke liye (optional)",
                if (accOk) "On" else "Off", if (accOk) DevColors.good else DevColors.muted) {
                try {
                    // No result comes back from Settings, so the On/Off tag updates only through
                    // tick or rev.
                    ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
            }
        }

        // ---- Incidents ----
        SectionLabel("Kya hua (${hits.size})")
        if (hits.isEmpty())
            Text("Abhi tak koi record nahi.", fontSize = 13.sp, color = DevColors.muted)
        // Rows are built in a plain loop inside the scrolling column, so every incident is
        // composed at once rather than lazily.
        hits.forEach { h ->
            val file = Guard.photo(ctx, h)
            // Incidents are matched by their time, so two incidents with the same time would both
            // open together.
            val big = open == h.at
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .glass(RoundedCornerShape(16.dp), 0.8f)
                    .clickable(enabled = file != null) { open = if (big) null else h.at }
                    .padding(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A sample of 8 decodes at one eighth of each side, so a 4000×3000 photo
                    // becomes 500×375. The result is cached per file path and refreshed when
                    // Guard.rev changes.
                    val thumb = remember(file?.path, grev) { file?.let { loadPhoto(it, 8) } }
                    // While the incident is open, the small thumbnail gives way to the kind icon,
                    // and the large photo is drawn below.
                    if (thumb != null && !big) {
                        Image(thumb, "Photo", Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop)
                    } else {
                        // The kind "lift" gets the phone icon. Every other kind gets the hand
                        // icon.
                        Text(if (h.kind == "lift") "\uD83D\uDCF1" else "\u270B", fontSize = 22.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // Only the first character of the kind text is uppercased.
                        Text(Guard.kindText(h.kind).replaceFirstChar { it.uppercase() }, fontSize = 14.sp,
                            color = DevColors.text, fontWeight = FontWeight.Medium)
                        Text(Guard.time(h.at) + if (file == null) " \u2022 photo nahi" else " \u2022 photo dekhne ke liye dabao",
                            fontSize = 12.sp, color = DevColors.muted)
                    }
                }
                if (big && file != null) {
                    // A sample of 2 halves each side. The cached bitmap leaves composition when
                    // the incident is closed, so reopening it decodes the file again.
                    val full = remember(file.path) { loadPhoto(file, 2) }
                    // If decoding fails, the open incident shows no photo and no error.
                    if (full != null) {
                        Spacer(Modifier.height(8.dp))
                        Image(full, "Photo", Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.FillWidth)
                    }
                }
            }
        }
        if (hits.isNotEmpty())
            Text("Record saaf karo", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = DevColors.bad,
                modifier = Modifier
                    .clickable { Guard.clear(ctx); open = null; rev++ }
                    .padding(8.dp))

        Spacer(Modifier.height(30.dp))
    }
}

/** Decodes a guard photo at 1/[sample] size; null if the file cannot be read. */
private fun loadPhoto(f: File, sample: Int): ImageBitmap? = try {
    // BitmapFactory returns null when it cannot decode the file, and any exception also becomes
    // null. inSampleSize works in powers of two.
    BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
} catch (_: Exception) { null }
