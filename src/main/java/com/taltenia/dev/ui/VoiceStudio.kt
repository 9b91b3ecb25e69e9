/*
 * Builds the voice settings screen: the speech engine, the Gemini speech model, auto-speak, a
 * two voice lists filtered by gender and the phone's offline Indian voices. Each
 * control reads a value from core.store and writes it back through update, so the screen redraws
 * from the store and keeps no copy of its own. The only local state is the dialog flag. Tapping a
 * voice stores the engine and the voice, then auditions it at once through core.previewGeminiVoice.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.DevStore
import com.taltenia.dev.data.GeminiVoices
import com.taltenia.dev.data.IndianVoices

@Composable
fun VoiceStudioScreen(core: DevCore, onBack: () -> Unit) {
    val s = core.store
    // Computed once per composition; the header count and both voice lists all depend on it.
    val male = s.isMale()
    val voices = GeminiVoices.forGender(male)
    // Holds "" while no dialog is open and "model" while the model picker is showing. remember
    // keeps it across recompositions only.
    var dialog by remember { mutableStateOf("") }
    // Only the exact string "gemini" counts as the Gemini engine; "legacy" or any other stored
    // value is treated as built-in.
    val usingGemini = s.voiceEngine.value == "gemini"
    val who = if (male) "Male" else "Female"

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        ScreenHeader(
            "Voice studio", onBack,
            "$who • ${voices.size} natural voices • ${s.assistantName.value}",
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                GlassCard {
                    Text(
                        if (usingGemini) "Gemini speaks with the voice you pick below."
                        else "Built-in TTS is active (robotic). Switch to Gemini voice to use Gemini.",
                        color = DevColors.accent, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Derived from the raw userGender string, not from isMale(). Only "female", in
                    // any letter case, gives "Female"; blank or any other text gives "Male".
                    val g = if (s.userGender.value.equals("female", ignoreCase = true)) "Female"
                            else "Male"
                    Text(
                        "Showing ${g} Gemini voices too — change Gender in Settings to switch " +
                            "the list. Uses your Gemini key (Trust the companion). Long replies " +
                            "fall back to the device voice automatically.",
                        color = DevColors.muted, fontSize = 12.sp,
                    )
                }
            }
            item {
                SectionLabel("Voice engine")
                GlassRow {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The chips are exclusive only because both write the single voiceEngine
                        // value. A stored value other than "legacy" or "gemini" highlights neither
                        // chip.
                        EngineChip("Built-in", s.voiceEngine.value == "legacy") {
                            s.voiceEngine.update("legacy")
                        }
                        EngineChip("Gemini voice", s.voiceEngine.value == "gemini") {
                            s.voiceEngine.update("gemini")
                        }
                    }
                }
                // Tapping this row only sets the dialog flag; the picker itself is drawn after the
                // Column.
                GlassRow("Gemini voice model", "Which Google model generates the speech", {
                    dialog = "model"
                }) { Chevron() }
            }
            item {
                SectionLabel("Replies")
                SwitchRow(
                    "🔊", "Auto-speak replies",
                    "Speak aloud after every new reply",
                    core.store.speakReplies.value,
                ) { core.store.speakReplies.update(it) }
            }
            item { SectionLabel("Indian voices · $who") }
            items(IndianVoices.forGender(male)) { iv ->
                val active = usingGemini && s.geminiVoice.value == iv.voice
                GlassRow(
                    iv.name,
                    "${iv.trait} · ${iv.voice}",
                    {
                        // Engine and style are both written before the sample is spoken, so the
                        // audition starts only after the new choice is stored.
                        s.voiceEngine.update("gemini"); s.geminiVoice.update(iv.voice)
                        // Audition immediately in the voice behind this Indian name.
                        core.previewGeminiVoice(iv.voice)
                    },
                    container = if (active) DevColors.accent.copy(alpha = 0.18f) else DevColors.surface,
                ) {
                    if (active) Text("Active", color = DevColors.accent, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold) else Chevron()
                }
            }
            item { SectionLabel("Gemini voices · $who") }
            items(voices) { v ->
                val active = s.voiceEngine.value == "gemini" && s.geminiVoice.value == v.name
                GlassRow(
                    v.name, v.trait,
                    {
                        s.voiceEngine.update("gemini")
                        s.geminiVoice.update(v.name)
                        // Audition the voice immediately.
                        core.previewGeminiVoice(v.name)
                    },
                    container = if (active) DevColors.accent.copy(alpha = 0.18f) else DevColors.surface,
                ) {
                    if (active) Text("Active", color = DevColors.accent, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold) else Chevron()
                }
            }
            item { PhoneVoicesHeader(core) }
            item { PhoneVoicesItems(core, s) }
            item {
                Text(
                    "Speed, pitch and tone/speaker can change in the companion's own voice. " +
                        "Emotions only apply to Gemini voices. First-time Gemini audio takes a " +
                        "moment while your device caches.",
                    color = DevColors.muted, fontSize = 12.sp,
                    modifier = Modifier.padding(8.dp),
                )
            }
        }
    }
    // Drawn outside the Column so it sits over the list. Both dismissing and choosing reset dialog
    // to "". Choosing stores the key of the picked pair, such as "auto", not its label.
    if (dialog == "model") {
        ChoiceDialog(
            "Voice model",
            listOf(
                    "auto" to "Auto (best available)",
                    "gemini-3.8-flash-tts" to "Gemini 3.8 Flash TTS",
                    "gemini-3.8-flash-lite-tts" to "Gemini 3.8 Flash Lite TTS (fast)",
                    "gemini-3.1-flash-tts-preview" to "Gemini 3.1 Flash TTS",
                    "gemini-2.5-flash-preview-tts" to "Gemini 2.5 Flash TTS",
                    "gemini-2.5-pro-preview-tts" to "Gemini 2.5 Pro TTS (best quality)",
                ),
            s.geminiTtsModel.value, { dialog = "" },
        ) { s.geminiTtsModel.update(it); dialog = "" }
    }
}

@Composable
private fun EngineChip(text: String, on: Boolean, onClick: () -> Unit) {
    // A selected chip gets the accent-filled pill; an unselected one gets the glass pill and muted
    // text. Because padding comes after the background and clickable, the whole padded pill is
    // tappable and the text sits inset inside it.
    val c = DevColors
    Text(
        text, modifier = Modifier
            .then(
                if (on) Modifier.accentFill(RoundedCornerShape(50))
                else Modifier.glass(RoundedCornerShape(50))
            )
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (on) c.text else c.muted, fontSize = 13.sp,
    )
}

/**
 * One glass row: an optional title and subtitle on the left, [trailing] on the right, drawn on
 * [container]; with [onClick] the whole row is tappable.
 */
@Composable
private fun GlassRow(
    title: String? = null,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    container: Color = DevColors.surface,
    trailing: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(container)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (title != null) Column(Modifier.weight(1f)) {
            Text(title, color = DevColors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = DevColors.muted, fontSize = 12.sp)
        }
        trailing()
    }
}

/** The "more" arrow at the end of a tappable row. */
@Composable
private fun Chevron() {
    Text("›", color = DevColors.muted, fontSize = 22.sp)
}

/*
 * Shows the offline Indian voices label only when the device TTS offers at least one qualifying
 * Hindi or Indian-English voice.
 */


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

/*
 * Lists the device's Hindi and Indian-English TTS voices as tappable glass rows, one per distinct
 * voice name. Selection lives in DevStore: a row is highlighted when the stored engine is "phone"
 * and the stored name matches the voice. Tapping a row writes the name and engine, then speaks a
 * sample line, so the next recomposition marks that row as chosen.
 */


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
