/*
 * Helpers and small composables for a Compose home screen. Typed text sits in a MutableState that
 * sendTypedInput reads, passes to DevCore.sendTyped and then clears before calling onOpenChat. The
 * scroll helpers run animated scrolls in a coroutine scope the caller supplies. GenderChip and
 * Tile are clickable building blocks styled with accentFill, glass and DevColors.
 */
package com.taltenia.dev.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writing the value recomposes any composable that reads this state.
 */
private fun setInput(input: MutableState<String>, value: String) {
    input.value = value
}

private fun readInput(input: MutableState<String>): String {
    return input.value
}

// Sends the typed text, clears the field and opens the chat; blank input is ignored.
private fun sendTypedInput(core: DevCore, onOpenChat: () -> Unit, input: MutableState<String>) {
    val text = readInput(input)
    if (text.isNotBlank()) {
        core.sendTyped(text)
        // The field is cleared only after text has captured the message, so clearing cannot lose
        // what was sent.
        setInput(input, "")
        onOpenChat()
    }
}

private fun launchIntent(ctx: Context, intent: Intent) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start an activity. Any exception,
        // such as having no matching activity, is swallowed, so a failed launch does nothing.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
    }
}

private fun scrollHomeToTop(homeScope: CoroutineScope, scroll: ScrollState) {
    // animateScrollTo suspends, so it must run in a coroutine.
    homeScope.launch {
        scroll.animateScrollTo(0)
    }
}

private fun scrollHomeToBottom(homeScope: CoroutineScope, scroll: ScrollState) {
    homeScope.launch {
        // maxValue is read when the coroutine starts, so the target is the bottom at that moment.
        scroll.animateScrollTo(scroll.maxValue)
    }
}

@Composable
private fun GenderChip(emoji: String, selected: Boolean, onClick: () -> Unit) {
    // An unselected chip is only clipped to a circle and has no fill.
    val base = if (selected) Modifier.accentFill(CircleShape) else Modifier.clip(CircleShape)
    val mod = base.size(38.dp).clickable(onClick = onClick)
    Box(mod, contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = 18.sp)
    }
}

@Composable
private fun Tile(icon: String, title: String, sub: String, modifier: Modifier, onClick: () -> Unit) {
    // Padding comes last, so the glass background and click area cover the padded content.
    Column(
        modifier = modifier
            .glass(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(icon, fontSize = 26.sp)
        Spacer(Modifier.height(10.dp))
        Text(title, color = DevColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(sub, color = DevColors.muted, fontSize = 12.sp)
    }
}
