/*
 * Builds the privacy settings screen, which is a scrollable column holding a header, an
 * information card about data handling, and a reset row. One remembered `confirm` flag links the
 * reset row to a confirmation dialog. Only that dialog's Clear button wipes chats and stored data
 * through `DevCore`, and it then hands control to `onReset`.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taltenia.dev.DevCore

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
