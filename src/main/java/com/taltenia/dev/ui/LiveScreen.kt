/*
 * Renders the full-screen live voice call from the state in a DevCore's voice, store and chat
 * objects, recomputing everything on each recomposition. LiveScreen derives a status line and a
 * hint from the voice flags in a fixed priority order and pulls the newest user and assistant
 * messages from the current chat. It then lays out a header, a status pill, the Orb on its
 * pedestal, a waveform, a transcript card and a row of controls. Mute acts on the voice object
 * directly, while stop, minimize and Orb taps go to the caller through callbacks. RoundBtn draws
 * the round, labelled buttons of the control row.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taltenia.dev.DevCore
import com.taltenia.dev.data.Languages
import com.taltenia.dev.data.Personalities
import com.taltenia.dev.voice.VState

/**
 * Full-screen live voice call: status panel, the Orb on its pedestal,
 * waveforms, the last exchange and the call controls.
 */
@Composable
fun LiveScreen(core: DevCore, onClose: () -> Unit, onHome: () -> Unit, onOrbStyles: () -> Unit) {
    val voice = core.voice
    val store = core.store
    val male = store.isMale()
    val name = store.assistantName.value

    // Branch order sets the priority: an error beats an ended call, which beats mute, so a muted
    // call with an error still shows the error text. Only when none of these match does the voice
    // state pick a verb, with male choosing the gendered form; any other state falls through to
    // the connecting message.
    val status = when {
        voice.error != null -> "Dikkat aayi"
        !voice.active -> "Call khatam"
        voice.muted -> "Muted"
        voice.state == VState.Listening -> if (male) "Sun raha hu…" else "Sun rahi hu…"
        voice.state == VState.Thinking -> if (male) "Soch raha hu…" else "Soch rahi hu…"
        voice.state == VState.Speaking -> if (male) "Bol raha hu…" else "Bol rahi hu…"
        else -> "Connect ho raha hai…"
    }
    // Checks the same first three conditions in the same order as status. Thinking has no branch
    // here, so while thinking the hint is the liveActive label or the waiting text.
    val hint = when {
        voice.error != null -> voice.error ?: ""
        !voice.active -> "Orb dabake dobara shuru karo"
        voice.muted -> "Mic band hai"
        voice.state == VState.Listening -> "Boliye, main sun ${if (male) "raha hu" else "rahi hu"}"
        voice.state == VState.Speaking -> "Beech me bolna ho to earphones lagao"
        voice.liveActive -> "Gemini Live"
        else -> "Thoda ruko"
    }

    val persO = Personalities.find(store.personality.value, store.customPersonality.value)
    Languages.resolve(store.language.value, store.customLanguage.value, store.customLangNote.value)
    val msgs = core.chat.current
    // lastOrNull scans from the end, so these are the newest message of each role; an empty chat
    // or no matching role gives an empty string.
    val lastUser = msgs.lastOrNull { it.role == "user" }?.text ?: ""
    val lastBot = msgs.lastOrNull { it.role == "assistant" }?.text ?: ""
    // The waveforms animate only while the mic is open and listening, or while the assistant
    // speaks. For example, a muted call in Speaking still counts as speaking, because mute is not
    // checked for speaking.
    val active = voice.active && !voice.muted && voice.state == VState.Listening
    val speaking = voice.active && voice.state == VState.Speaking

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, color = DevColors.text, fontWeight = FontWeight.Black, fontSize = 22.sp)
                Text("● LIVE", color = DevColors.good, fontWeight = FontWeight.Bold, fontSize = 11.sp, letterSpacing = 2.sp)
            }
            Pill("${persO.emoji} ${persO.name}", DevColors.violet)
            Spacer(Modifier.width(6.dp))
            // Both the small crystal pill and the large Orb route taps to onOrbStyles.
            Box(Modifier.clickable { onOrbStyles() }) {
                Pill("🔮", DevColors.pink)
            }
        }
        Spacer(Modifier.height(14.dp))

        Row(
            Modifier.glass(RoundedCornerShape(50), 1.1f).padding(horizontal = 18.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Waveform(voice.level, active || speaking, Modifier.width(54.dp), 9, 26)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(status, color = if (voice.error != null) DevColors.bad else DevColors.text,
                    fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(hint, color = DevColors.muted, fontSize = 12.sp, maxLines = 2)
            }
        }

        // The weighted spacers (1 here, 0.4 below the transcript) split the leftover height 1:0.4,
        // pushing the Orb area toward the middle and the controls to the bottom.
        Spacer(Modifier.weight(1f))

        // The Pedestal is drawn first and the Orb over it, raised 30dp. Clipping to a circle
        // before clickable keeps the tap area round.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
            Pedestal(Modifier.padding(horizontal = 18.dp))
            Orb(
                voice.state, voice.level, 280.dp,
                modifier = Modifier.padding(bottom = 30.dp).clip(CircleShape).clickable { onOrbStyles() },
            )
        }

        Waveform(voice.level, active || speaking, Modifier.padding(horizontal = 6.dp))

        // While a partial transcript is streaming, it replaces the last assistant reply, and the
        // user line below is hidden so only the live text shows.
        val feed = if (voice.partial.isNotEmpty()) voice.partial else lastBot
        // The card is left out entirely when there is neither feed text nor a previous user
        // message.
        if (feed.isNotEmpty() || lastUser.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Column(
                Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp), 0.8f).padding(12.dp),
            ) {
                if (lastUser.isNotEmpty() && voice.partial.isEmpty()) {
                    Text("Aap: $lastUser", color = DevColors.muted, fontSize = 13.sp, maxLines = 2)
                    Spacer(Modifier.height(3.dp))
                }
                Text(feed, color = DevColors.text, fontSize = 15.sp, maxLines = 4)
            }
        }

        Spacer(Modifier.weight(0.4f))

        Row(
            Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and label flip on the next recomposition, read from voice.muted.
            RoundBtn(
                icon = if (voice.muted) "🔇" else "🎙️",
                label = if (voice.muted) "Unmute" else "Mute",
                fill = null,
                onClick = { voice.toggleMute() }, sizeDp = 54,
            )
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(listOf(DevColors.bad, DevColors.pink)))
                    .clickable { voice.stopByUser(); onClose() }
                    .padding(horizontal = 28.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("⏹", fontSize = 16.sp)
                Spacer(Modifier.width(8.dp))
                Text("Tap to stop", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
            RoundBtn("⌄", "Minimize", fill = null, onClick = { onHome() }, sizeDp = 54)
        }
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun RoundBtn(icon: String, label: String, fill: Color?, sizeDp: Int, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(sizeDp.dp).let {
                if (fill != null) it.clip(CircleShape).background(Brush.linearGradient(listOf(fill, fill.copy(alpha = 0.75f))))
                else it.glass(CircleShape)
            }.clickable { onClick() },
            contentAlignment = Alignment.Center,
        ) { Text(icon, fontSize = 22.sp) }
        Spacer(Modifier.height(4.dp))
        Text(label, color = DevColors.muted, fontSize = 11.sp)
    }
}
