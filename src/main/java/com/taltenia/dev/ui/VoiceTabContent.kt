/*
 * Renders the voice-over form inside a caller's Column and keeps no state of its own. Every value
 * it shows or changes lives in MutableState holders owned by the caller. Typing updates script,
 * the voice chips update voiceSel, and the video chip hands off to the caller's picker launcher.
 * The button passes all holders to makeVoice.
 */
package com.taltenia.dev.ui

import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.DevStore
import kotlinx.coroutines.CoroutineScope

/** Voice tab ke card ka content: script, video picker, awaaz chunne ke chips aur banao button. */
@Composable
internal fun ColumnScope.VoiceTabContent(
    pickVideo: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    s: DevStore,
    core: DevCore,
    ctx: android.content.Context,
    script: MutableState<String>,
    voiceSel: MutableIntState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    wav: MutableState<java.io.File?>,
    player: MutableState<MediaPlayer?>,
    playing: MutableState<Boolean>,
    prog: MutableState<String>,
    secs: MutableIntState,
) {
  Text("Script likho ya video se banwao", color = DevColors.text, fontSize = 15.sp,
      fontWeight = FontWeight.Bold)
  Spacer(Modifier.height(8.dp))
  // Controlled field: each keystroke writes script.value and the field redraws from it, so an
  // outside change to script also shows here.
  OutlinedTextField(value = script.value, onValueChange = { script.value = it },
      modifier = Modifier.fillMaxWidth(),
      placeholder = { Text("Yahan script likho…") },
      minLines = 5, shape = RoundedCornerShape(18.dp), colors = devFieldColors())
  Spacer(Modifier.height(8.dp))
  // Passing false means this chip is never drawn selected; the chosen Uri arrives in the caller's
  // launcher callback, not here.
  Chip("🎬 Video chuno, script khud ban jaye", false) { pickVideo.launch("video/*") }
  Spacer(Modifier.height(12.dp))
  Text("Awaaz", color = DevColors.muted, fontSize = 12.sp)
  Spacer(Modifier.height(6.dp))
  Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // voiceSel is an index: 0 for geminiVoice, 1 for gvFemale and 2 for gvMale; any other value
    // leaves all three chips unselected.
    Chip("⭐ Meri voice (${s.geminiVoice.value})", voiceSel.intValue == 0) { voiceSel.intValue = 0 }
    Chip("👩 Female (${s.gvFemale.value})", voiceSel.intValue == 1) { voiceSel.intValue = 1 }
    Chip("👨 Male (${s.gvMale.value})", voiceSel.intValue == 2) { voiceSel.intValue = 2 }
  }
  Spacer(Modifier.height(12.dp))
  // busy also disables the button below, so no tap can start another run until busy turns false.
  val label = if (busy.value) {
        "Ban raha hai…"
      } else {
        "🎙️  Voice-over banao"
      }
  // script and prog are both MutableState<String>, so swapping them in this call would still
  // compile.
  PrimaryButton(label, enabled = !busy.value, onClick = {
    makeVoice(scope, busy, script, error, wav, player, playing, ctx, s, voiceSel, core, prog, secs)
  })
}
