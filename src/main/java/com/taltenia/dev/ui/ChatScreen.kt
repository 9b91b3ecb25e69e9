/*
 * Renders the chat screen from `DevCore` state. The header shows the assistant name, the current
 * personality and a new-chat action. Below it, a lazy list of message bubbles auto-scrolls and
 * gains a typing indicator while `core.busy` is true. Quick-reply chips appear after an assistant
 * reply. The bottom row holds the text field and send button. The typed text lives in local state
 * seeded once from `core.draft`, which is then cleared. Typed text and quick replies both reach
 * the assistant through `core.sendTyped`, while bubble actions go to `core.saveAsFile` and
 * `core.pinTimeline`.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.ChatMsg
import com.taltenia.dev.data.Personalities
import com.taltenia.dev.voice.VState

@Composable
fun ChatScreen(core: DevCore) {
  // `remember` reads `core.draft` only on first composition, so later changes to the draft do not
  // refill the field.
  var input by remember { mutableStateOf(core.draft) }
  val listState = rememberLazyListState()
  val msgs = core.chat.current
  // The stored personality value and custom personality together choose the entry whose emoji and
  // name appear in the header.
  val pers = Personalities.find(core.store.personality.value, core.store.customPersonality.value)

  // Effects run after composition, so `input` has already copied the draft before it is emptied
  // here; this keeps the draft from being reapplied when the screen is entered again.
  LaunchedEffect(Unit) { if (core.draft.isNotEmpty()) core.draft = "" }
  // This effect reruns whenever a message is added or busy toggles. With 3 messages and busy, it
  // scrolls to index 3, the typing bubble; when not busy, it scrolls to index 2. With an empty
  // list and not busy, the index is -1 and no scroll happens.
  LaunchedEffect(msgs.size, core.busy) {
    val extra = if (core.busy) 1 else 0
    if (msgs.size + extra - 1 >= 0) listState.animateScrollToItem(msgs.size + extra - 1)
  }

  Column(Modifier.fillMaxSize()) {
    // Header
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically) {
      Orb(state = VState.Idle, 0f, size = 46.dp)
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        Text(core.store.assistantName.value, color = DevColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text("● Online", color = DevColors.good, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
          Text("  ${pers.emoji} ${pers.name}", color = DevColors.muted, fontSize = 12.sp)
        }
      }
      Text("＋ New", modifier = Modifier.glass(RoundedCornerShape(50), 0.8f)
        .clickable { core.chat.newChat() }
        .padding(horizontal = 14.dp, vertical = 8.dp),
        color = DevColors.violet, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    Box(Modifier.weight(1f)) {
      // The empty-state hint shares the Box with the list and is drawn beneath it, so the typing
      // bubble can still appear while it shows.
      if (msgs.isEmpty()) Column(Modifier.align(Alignment.Center).padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text("✨", fontSize = 40.sp); Spacer(Modifier.size(8.dp))
        Text("Kuch bhi pucho ya phone par kaam bolo.\nJaise: “Chrome kholo”",
          color = DevColors.muted, textAlign = TextAlign.Center)
      }
      LazyColumn(Modifier.fillMaxSize(), state = listState,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(msgs) { m -> Bubble(m, onSaveToFile = { core.saveAsFile(it) }, onPinTimeline = { core.pinTimeline(it) }) }
        // The typing item sits after all messages, which is the extra index counted by the scroll
        // effect.
        if (core.busy) item { TypingBubble() }
      }
    }

    // quick replies
    val last = msgs.lastOrNull()
    // The row is hidden on an empty list, because a null `last` never equals "assistant", and also
    // while a reply is pending.
    if (last?.role == "assistant" && !core.busy) {
      Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each pair is the chip label followed by the prompt text actually sent.
        listOf("➕ Aur batao" to "Is par thoda aur batao", "💡 Fun fact" to "Isse jura koi interesting fact batao",
          "✂️ Chhota karo" to "Isko bahut chhote me samjhao", "🪜 Steps me" to "Isko step by step samjhao").forEach { (l, v) ->
          Text(l, modifier = Modifier.glass(RoundedCornerShape(50), 0.8f)
            .clickable { core.sendTyped(v) }.padding(horizontal = 14.dp, vertical = 8.dp),
            color = DevColors.text, fontSize = 13.sp)
        }
      }
    }

    // input
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically) {
      Orb(VState.Idle, 0f, 46.dp)
      Spacer(Modifier.width(6.dp))
      OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f),
        placeholder = { Text("Pucho ya phone par kuch bolo…", color = DevColors.muted, fontSize = 14.sp) },
        shape = RoundedCornerShape(26.dp), colors = devFieldColors(), maxLines = 4)
      Box(Modifier.padding(start = 8.dp).size(52.dp).accentFill(CircleShape).clickable {
        // Blank input and taps while busy are ignored. The field is cleared only after the text
        // has been passed to `sendTyped`.
        if (input.isNotBlank() && !core.busy) { core.sendTyped(input); input = "" }
      }, contentAlignment = Alignment.Center) { Text("➤", color = Color(0xFF12082B), fontSize = 20.sp) }
    }
  }
}

/**
 * One chat message: the user's on the right in the accent fill, the assistant's on the left in
 * glass with its save and pin actions, system notes centred and muted.
 */
@Composable
private fun Bubble(m: ChatMsg, onSaveToFile: (String) -> Unit, onPinTimeline: (String) -> Unit) {
  val shape = RoundedCornerShape(18.dp)
  when (m.role) {
    "user" -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
      Text(m.text, Modifier.padding(start = 48.dp).accentFill(shape).padding(12.dp), color = Color(0xFF12082B), fontSize = 15.sp)
    }
    "assistant" -> Column(Modifier.fillMaxWidth().padding(end = 48.dp)) {
      Text(m.text, Modifier.glass(shape).padding(12.dp), color = DevColors.text, fontSize = 15.sp)
      Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("💾 Save", Modifier.clickable { onSaveToFile(m.text) }, color = DevColors.muted, fontSize = 12.sp)
        Text("📌 Pin", Modifier.clickable { onPinTimeline(m.text) }, color = DevColors.muted, fontSize = 12.sp)
      }
    }
    else -> Text(m.text, Modifier.fillMaxWidth(), color = DevColors.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
  }
}

/** Shown after the messages while a reply is on its way. */
@Composable
private fun TypingBubble() {
  Text("● ● ●", Modifier.glass(RoundedCornerShape(18.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
    color = DevColors.muted, fontSize = 12.sp)
}
