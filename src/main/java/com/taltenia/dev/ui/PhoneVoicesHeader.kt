/*
 * Shows the offline Indian voices label only when the device TTS offers at least one qualifying
 * Hindi or Indian-English voice.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.taltenia.dev.DevCore

/** Top label for phone voices; hidden when no Indian offline voices exist. */
@Composable
internal fun LazyItemScope.PhoneVoicesHeader(core: DevCore) {
    // This is the same filter as PhoneVoicesItems but without distinctBy, since duplicates cannot
    // change the emptiness check.
    val phoneIndian = core.tts.voicesFor("hi-IN").filter { it.locale.country == "IN" } +
        core.tts.voicesFor("en-IN").filter { it.locale.country == "IN" && it.locale.language == "en" }
    if (phoneIndian.isNotEmpty()) {
        SectionLabel("📱 Phone ki Indian voices (offline)")
    }
}
