/*
 * Lists the device's Hindi and Indian-English TTS voices as tappable glass rows, one per distinct
 * voice name. Selection lives in DevStore: a row is highlighted when the stored engine is "phone"
 * and the stored name matches the voice. Tapping a row writes the name and engine, then speaks a
 * sample line, so the next recomposition marks that row as chosen.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.DevStore

/** Offline (device/phone) Indian voices — Hindi + Indian English. */
@Composable
internal fun LazyItemScope.PhoneVoicesItems(
    core: DevCore,
    store: DevStore,
) {
    // Hindi voices come first, then en-IN voices limited to English; distinctBy keeps the first
    // voice for each name, so a voice reported under both locales appears once.
    val phoneIndian = (core.tts.voicesFor("hi-IN").filter { it.locale.country == "IN" } +
        core.tts.voicesFor("en-IN").filter { it.locale.country == "IN" && it.locale.language == "en" })
        .distinctBy { it.name }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        phoneIndian.forEachIndexed { i, voice ->
            val selected = store.voiceEngine.value == "phone" && store.voiceName.value == voice.name
            Row(
                Modifier.fillMaxWidth()
                    .glass(RoundedCornerShape(18.dp), 0.9f)
                    .then(
                        if (selected) Modifier.border(1.5.dp, DevColors.cyan, RoundedCornerShape(18.dp))
                        else Modifier,
                    )
                    .clickable(onClick = remember(store, voice, core) {
                        {
                            // The name and the engine are both written because the selected check
                            // needs both values to match.
                            store.voiceName.update(voice.name)
                            store.voiceEngine.update("phone")
                            core.speakText("Namaste, yeh meri awaaz hai.")
                        }
                    })
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // Rows are numbered from 1 by list position, so the third row reads "Indian
                    // voice 3"; any language other than Hindi is tagged English.
                    Text(
                        "${if (selected) "✓ " else ""}Indian voice ${i + 1}${if (voice.locale.language == "hi") " • Hindi" else " • English"}",
                        color = DevColors.text, fontSize = 14.sp,
                    )
                    Text(voice.name, color = DevColors.muted, fontSize = 11.sp)
                }
            }
        }
    }
}
