/*
 * Builds the voice settings screen: the speech engine, the Gemini speech model, auto-speak, a
 * saved speaking language, a voice-clone switch, and two voice lists filtered by gender. Each
 * control reads a value from core.store and writes it back through update, so the screen redraws
 * from the store and keeps no copy of its own. The only local state is the dialog flag. Tapping a
 * voice stores the engine and the voice, then auditions it at once through core.speakForce.
 */
package com.taltenia.dev.ui

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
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
                        color = Accent, fontWeight = FontWeight.Bold,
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
                SectionHeader("Voice engine")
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
                SectionHeader("Replies")
                GlassToggle(
                    "Auto-speak replies",
                    "Speak aloud after every new reply",
                    core.store.autoSpeak.value,
                ) { core.store.autoSpeak.update(it) }
            }
            item { SectionHeader("Indian voices · $who") }
            items(IndianVoices.forGender(male)) { iv ->
                val active = usingGemini && s.voiceStyle.value == iv.id
                GlassRow(
                    "${iv.flag} ${iv.label}",
                    "${iv.desc} · ${iv.lang}",
                    {
                        // Engine and style are both written before the sample is spoken, so the
                        // audition starts only after the new choice is stored.
                        s.voiceEngine.update("gemini"); s.voiceStyle.update(iv.id)
                        // Audition immediately with the voice's own sample line.
                        core.speakForce(iv.sample)
                    },
                    container = if (active) DevColors.accentSoft else DevColors.surface,
                ) {
                    if (active) Text("Active", color = Accent, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold) else Chevron()
                }
            }
            item {
                SectionHeader("Your language · pick a voice to test, Save to set it")
                GlassRow(
                    "Save as my language",
                    "Keep this so even the built-in voice speaks it (pronunciation)",
                    { core.store.voiceLanguage.update(core.store.langPick.value); core.prompt.invalidate() },
                ) { Text("Save", color = Accent, fontWeight = FontWeight.Bold) }
                // Fallback chain for the label. For example, a blank langPick with voiceLanguage
                // "Hindi" gives "Hindi", and both blank give "English".
                val cur = core.store.langPick.value.ifBlank {
                    core.store.voiceLanguage.value.ifBlank { "English" }
                }
                // The switch is inverted against the stored flag. It shows on when translateSpeak
                // is false, and turning it on stores translateSpeak = false.
                GlassToggle(
                    "Repeat reply in $cur",
                    "Keep your language but say EVERY reply again in $cur",
                    !core.store.translateSpeak.value,
                ) { core.store.translateSpeak.update(!it) }
            }
            item {
                GlassToggle(
                    "Clone-yourself voice",
                    "Speak in YOUR own voice clone (needs its service)",
                    s.useXtts.value,
                ) { s.useXtts.update(it) }
                GlassRow("Save this voice-clone as default",
                    "Send the current voice-clone to the cloud and lock it in",
                    {
                        // On success the toast shows fixed text briefly. On failure it shows the
                        // callback's msg for the long duration, with core.app as the Context.
                        core.saveXttsAsDefault { ok, msg ->
                            Toast.makeText(core.app,
                                if (ok) "Voice-clone saved as default" else msg,
                                if (ok) Toast.LENGTH_SHORT else Toast.LENGTH_LONG,
                            ).show()
                        }
                    }) {
                    Text("Save", color = Accent, fontWeight = FontWeight.Bold)
                }
            }
            item { SectionHeader("Gemini voices · $who") }
            items(voices) { v ->
                val active = s.voiceEngine.value == "gemini" && s.voiceStyle.value == v.name
                GlassRow(
                    v.name, v.desc,
                    {
                        s.voiceEngine.update("gemini")
                        s.voiceStyle.update(v.name)
                        // Audition the voice immediately.
                        core.speakForce("Hello! I'm ${s.assistantName.value}, here with you.")
                    },
                    container = if (active) DevColors.accentSoft else DevColors.surface,
                ) {
                    if (active) Text("Active", color = Accent, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold) else Chevron()
                }
            }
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
