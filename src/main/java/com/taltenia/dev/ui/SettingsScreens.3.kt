/*
 * Shows the chat settings screen: a switch for spoken replies that reads from and writes to
 * `core.store.speakReplies`, the number of saved conversations, and a button to clear all chats.
 * The local `confirm` flag links the button to a confirmation dialog, so chats are erased only
 * after a second tap.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore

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
