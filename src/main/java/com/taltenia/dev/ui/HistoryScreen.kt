/*
 * Shows the saved chat sessions from core.chat as a scrollable list, or a centred empty-state
 * message when there are none. Tapping a row calls core.chat.open with that session's id and then
 * onOpen, so the caller can move to the chat view. Deleting a row goes through core.chat.delete.
 * Blank titles show as "Untitled".
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.taltenia.dev.DevCore

/** Saari sessions — voice+text unified — list karo, open ya delete karo. */
@Composable
fun HistoryScreen(core: DevCore, onOpen: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        ScreenHeader("History", subtitle = "Aapki saari voice aur chat conversations")
        val sessions = core.chat.sessions
        if (sessions.isEmpty()) {
            // The Box fills the space left under the header, so the empty-state text sits centred
            // in it.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "🕘\n\nAbhi koi saved chat nahi hai.\nBaat-cheet shuru karo, yaha save hogi.",
                    color = DevColors.muted, textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp)) {
                // Rows are keyed by session id, so each row keeps its state when sessions are
                // deleted or reordered. Duplicate ids would make LazyColumn throw. Open runs
                // before onOpen, so the chosen session is selected before navigation happens.
                items(sessions, key = { it.id }) { s ->
                    ListRow(
                        title = s.title.ifBlank { "Untitled" },
                        subtitle = historyPreview(s),
                        badge = relativeTime(s.updatedAt),
                        onClick = { core.chat.open(s.id); onOpen() },
                        onDelete = { core.chat.delete(s.id) },
                        deleteTarget = "\"${s.title.ifBlank { "Untitled" }}\"",
                    )
                }
            }
        }
    }
}
