/*
 * Builds the scrolling voice-and-language settings screen for the assistant. It reads every shown
 * value from core.store and writes changes back through each field's update call. Rows either flip
 * store flags directly, move to other screens through nav, open Android system settings with
 * intents, or set the local dialog key. After the column is laid out, a when block turns that key
 * into the matching edit or choice dialog; each dialog writes its result to the store and clears
 * the key to close itself. Turning always-on listening on or off also drives core.voice and starts
 * or stops AssistantService.
 */
package com.taltenia.dev.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.Languages
import com.taltenia.dev.data.Personalities
import com.taltenia.dev.data.ResponseStyles
import com.taltenia.dev.service.AssistantService

/* ================= Voice & Language ================= */

@Composable
fun VoiceLanguageScreen(core: DevCore, nav: (Screen) -> Unit, onBack: () -> Unit) {
    // The context is used to launch the system settings intents, to start and stop
    // AssistantService, and to check the overlay permission.
    val ctx = LocalContext.current
    val s = core.store
    // Language, personality and style are resolved on each recomposition from the stored ids, so
    // subtitles and the voice list follow store changes without extra state.
    val lang = Languages.resolve(s.language.value, s.customLanguage.value, s.customLangNote.value)
    val pers = Personalities.find(s.personality.value, s.customPersonality.value)
    val style = ResponseStyles.find(s.responseStyle.value)
    // An empty string means no dialog is open; the rows set it to "name", "user", "wake", "voice"
    // or "livemodel", and the when block at the end shows that dialog.
    var dialog by remember { mutableStateOf("") }
    // Gender word reused in labels, e.g. "Female assistant ka naam" and "Auto (Female)" when
    // isMale() is false.
    val gWord = if (s.isMale()) "Male" else "Female"

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    ) {
        ScreenHeader("Voice & language", onBack)

        // Assistant gender
        GlassCard {
            Text("Assistant kaun?", color = DevColors.text, fontSize = 17.sp)
            Text(
                "Male: \"main karta hu, karunga\" bolega.  Female: \"main karti hu, karungi\" bolegi. " +
                "Awaaz bhi badal jayegi.",
                color = DevColors.muted, fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Selection comes only from isMale(), so exactly one of the two cards is
                // highlighted; a blank stored name shows the default name instead.
                GenderCard(
                    emoji = "\uD83D\uDC69",
                    name = s.femaleName.value.ifBlank { "Ziya" },
                    label = "Female",
                    selected = !s.isMale(),
                    modifier = Modifier.weight(1f),
                    onClick = { core.setGender("female") }
                )
                GenderCard(
                    emoji = "\uD83D\uDC68",
                    name = s.maleName.value.ifBlank { "Steve" },
                    label = "Male",
                    selected = s.isMale(),
                    modifier = Modifier.weight(1f),
                    onClick = { core.setGender("male") }
                )
            }
        }

        // User identity — self-reference agreement
        SettingRow("\uD83E\uDDD1", "Your name",
            s.userName.value.ifBlank { "Not set" }) { dialog = "user" }
        GlassCard {
            Text("Aap kaun ho?", color = DevColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Taaki ${s.assistantName.value} aapko sahi tarah bulaye (jaise \"aap kar rahe the\" " +
                "ya \"kar rahi thi\"). Nahi bataoge to wo andaza nahi lagayega.",
                color = DevColors.muted, fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The empty-string value stands for the choice not to say, so a user whose
                // userGender is "" sees that third chip selected.
                listOf("male" to "\uD83D\uDC68 Ladka", "female" to "\uD83D\uDC69 Ladki", "" to "Nahi batana").forEach { (v, l) ->
                    val sel = s.userGender.value == v
                    // The selected chip gets the accent fill with dark text and bold weight; the
                    // other chips use the translucent glass style.
                    val chip = if (sel) Modifier.accentFill(RoundedCornerShape(50))
                               else Modifier.glass(RoundedCornerShape(50), 0.8f)
                    Text(l,
                        modifier = chip.clickable { s.userGender.update(v) }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        color = if (sel) Color(0xFF06122B) else DevColors.text,
                        fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }

        // Opens the "name" dialog, which ignores blank input.
        SettingRow("\u2728", "$gWord assistant ka naam", s.assistantName.value) { dialog = "name" }
        SettingRow(pers.emoji, "Personality", "${pers.name} • ${pers.desc}") { nav(Screen.Personality) }
        SettingRow("\uD83C\uDF10", "Language", lang.label) { nav(Screen.Language) }
        SettingRow(style.emoji, "Response style", "${style.name} • ${style.desc}") { nav(Screen.ResponseStyle) }

        // Always-on background assistant
        SectionLabel("Background assistant")
        // The store flag is written before the service call in both branches. Turning on also
        // clears the user-paused state in core.voice; turning off stops listening as a user
        // action.
        SwitchRow("\uD83D\uDEF0\uFE0F", "Hamesha sunta rahe",
            "App band ho ya phone lock, jab tak tum OFF na karo tab tak sunta rahega (notification dikhega)",
            s.alwaysOn.value) { on ->
            if (on) {
                s.alwaysOn.update(true); core.voice.setUserPaused(false)
                AssistantService.start(ctx)
            } else {
                s.alwaysOn.update(false); core.voice.stopByUser()
                AssistantService.stop(ctx)
            }
        }
        SettingRow("\uD83D\uDD0B", "Battery restriction hatao",
            "Oppo/ColorOS me ye zaroori hai, warna phone service band kar deta hai") {
            // The app-specific battery exemption request is tried first; if starting it throws,
            // the general battery optimization settings list opens instead.
            try {
                ctx.startActivity(
                    Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                        Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
                ctx.startActivity(
                    Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        SwitchRow("\uD83D\uDD10", "Lock / background me secret code",
            "ON: phone lock ya app band ho to sirf code bolne ke baad hi jawab dega (4-5 log baat karein tab bhi chup rahega)",
            s.lockGate.value) { on -> s.lockGate.update(on) }
        val ownerSet = s.ownerVoice.value.isNotBlank()
        // There are three states. With no saved owner voice the row asks for setup; otherwise it
        // reports on or off from ownerVoiceOn. The tag and color below use the same checks, e.g. a
        // saved voice with ownerVoiceOn false shows "Off" in the warn color.
        val ownerDesc = when {
            !ownerSet -> "Ek baar apni awaaz record karo: phir background me sirf aapki awaaz sunega, baaki sab ko nahi"
            s.ownerVoiceOn.value -> "ON: sirf aapki awaaz suni jaati hai"
            else -> "Awaaz save hai, par OFF hai"
        }
        SettingRow("\uD83D\uDD12", "Meri awaaz (sirf boss ki sune)", ownerDesc,
            tag = if (!ownerSet) "Set karo" else if (s.ownerVoiceOn.value) "On" else "Off",
            color = if (ownerSet && s.ownerVoiceOn.value) DevColors.good else DevColors.warn
        ) { nav(Screen.VoiceLock) }
        // This checks the raw wakePhrase, while the Listening section shows wakeEffective(). Both
        // rows open the same "wake" dialog.
        val wakeDesc = if (s.wakePhrase.value.isBlank())
            "Set nahi hai: background me hamesha jawab dega. Code likho to sirf code ke baad bolega."
        else "\"${s.wakePhrase.value}\" bolo to jaag jayega. Lock karte hi dobara shant."
        SettingRow("\uD83D\uDDDD\uFE0F", "Secret code", wakeDesc) { dialog = "wake" }
        // The permission is read during composition, so the On/Off tag reflects the state at the
        // last recomposition.
        val canOverlay = Settings.canDrawOverlays(ctx)
        SettingRow("\uD83E\uDE9F", "Doosre apps ke upar (zaroori)",
            "Iske bina background me app/YouTube kholne wale kaam Android rok deta hai",
            tag = if (canOverlay) "On" else "Off",
            color = if (canOverlay) DevColors.good else DevColors.warn) {
            // A failure to open the overlay permission screen is swallowed and the tap does
            // nothing.
            try {
                ctx.startActivity(
                    Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {}
        }

        // Instant voice via Gemini Live
        SectionLabel("Instant voice")
        SwitchRow("\u26A1", "Gemini Live (turant reply)",
            "Seedhe Gemini se baat, bolte hi jawab shuru. Gemini key chahiye",
            s.liveMode.value) { s.liveMode.update(it) }
        SwitchRow("\uD83C\uDFA7", "Beech me tok sakte ho",
            "Sirf earphones ke saath ON karo, warna apni hi awaaz sunke ruk jata hai",
            s.liveBargeIn.value) { s.liveBargeIn.update(it) }
        // The stored value "auto" is shown with a friendlier label; any other model name is shown
        // as typed.
        SettingRow(
            "\uD83E\uDDE0", "Live model",
            if (s.liveModel.value == "auto") "Auto (best available)" else s.liveModel.value
        ) { dialog = "livemodel" }

        SectionLabel("How it sounds")
        // Example: with engine "gemini" and a stored Gemini voice name, the subtitle reads "Gemini
        // • <voice name> • …"; with any other engine it starts with "Phone voice".
        val voiceSub = (if (s.voiceEngine.value == "gemini") "Gemini • ${s.geminiVoice.value}" else "Phone voice") +
            " • ${if (s.isMale()) "16" else "14"} voices"
        SettingRow("\u2728", "Voice studio", voiceSub) { nav(Screen.VoiceStudio) }

        SettingRow("\uD83D\uDDE3\uFE0F", "Phone voice (offline)",
            s.voiceName.value.ifBlank { "Auto ($gWord)" }) { dialog = "voice" }
        GlassCard {
            // Formatted to two decimals, e.g. a speed of 1.0 shows "1.00x".
            Text("Speech speed: ${"%.2f".format(s.speed.value)}x", color = DevColors.text)
            // Each slider move writes straight to the store, with speed kept between 0.5 and 2.0.
            Slider(value = s.speed.value, onValueChange = { s.speed.update(it) }, valueRange = 0.5f..2.0f)
            // The volume is stored as 0 to 1 and truncated to a percent, e.g. 0.756 shows 75%.
            Text("Voice volume: ${(s.volume.value * 100).toInt()}%", color = DevColors.text)
            Slider(value = s.volume.value, onValueChange = { s.volume.update(it) }, valueRange = 0f..1f)
            PrimaryButton("\uD83D\uDD0A  Test voice") {
                // Speaks a greeting with the assistant's name.
                val n = s.assistantName.value
                val hi = if (s.isMale()) "main $n hu" else "main $n hu"
                core.speakText("Namaste, $hi. Bataiye, main aapki kya madad karu?")
            }
            Spacer(Modifier.height(8.dp))
            // The status text turns green when core.tts reports healthy and uses the warn color
            // otherwise.
            Text(core.tts.status,
                color = if (core.tts.healthy) DevColors.good else DevColors.warn, fontSize = 12.sp)

            // Buttons that open the system speech engine screens.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = { openTtsSettings(ctx) }) {
                    Text("Engine chuno / settings", color = com.taltenia.dev.ui.theme.Accent)
                }
                TextButton(onClick = { installVoiceData(ctx) }) {
                    Text("Naye voices install karein", color = DevColors.text)
                }
            }
        }

        SectionLabel("Listening")
        SwitchRow("\uD83D\uDC42", "Listen when the app opens",
            "App khulte hi sunna shuru", s.listenOnOpen.value) { s.listenOnOpen.update(it) }
        // The subtitle quotes the effective wake phrase, so it changes when the phrase is edited.
        SwitchRow("\uD83D\uDD14", "Require wake phrase",
            "Sirf '${s.wakeEffective()}' bolne par jawab", s.wakeRequired.value) { s.wakeRequired.update(it) }
        SettingRow("\uD83D\uDCA1", "Wake phrase", s.wakeEffective()) { dialog = "wake" }

        Text(
            "Note: ye wake phrase hi background ka secret code bhi hai. Standby me " +
            "awaaz Gemini ko jaati hai taaki code pehchana jaye, par kuch bolta ya " +
            "karta nahi.",
            modifier = Modifier.padding(top = 6.dp),
            color = DevColors.muted, fontSize = 12.sp
        )
        Spacer(Modifier.height(24.dp))
    }

    // The dialogs are placed after the column, so whichever one is open draws over the screen.
    when (dialog) {
        "name" -> TextEditDialog("$gWord assistant ka naam", s.assistantName.value, onDismiss = { dialog = "" }) {
            // The semicolon ends the if, so the dialog closes even when the input is blank; a
            // blank name just leaves the old one in place.
            if (it.isNotBlank()) s.assistantName.update(it); dialog = ""
        }
        "user" -> TextEditDialog("Your name", s.userName.value, onDismiss = { dialog = "" }) {
            s.userName.update(it); dialog = ""
        }
        "wake" -> TextEditDialog("Wake phrase", s.wakeEffective(), onDismiss = { dialog = "" }) {
            s.wakePhrase.update(it.lowercase()); dialog = ""
        }
        "voice" -> {
            // Only voices matching the current language's TTS tag are offered. The first option,
            // with an empty name, means automatic selection.
            val voices = core.tts.voicesFor(lang.ttsTag).toList()
            val options = listOf("" to "Auto ($gWord)") +
                voices.map { it.name to "${it.name} • ${it.locale.toLanguageTag()}" }
            ChoiceDialog("Voice", options, s.voiceName.value, onDismiss = { dialog = "" }) {
                // The choice is stored before the sample line is spoken, then the dialog closes.
                s.voiceName.update(it)
                core.speakText("Namaste, yeh meri awaaz hai.")
                dialog = ""
            }
        }
        "livemodel" -> TextEditDialog(
            "Live model (auto = khud chune)",
            s.liveModel.value, onDismiss = { dialog = "" }
        ) {
            // Input is trimmed, so " model-x " is stored as "model-x", and empty or
            // whitespace-only input is stored as "auto".
            val fixed = it.trim()
            // Blank input falls back to "auto".
            s.liveModel.update(if (fixed.isBlank()) "auto" else fixed); dialog = ""
        }
        else -> {}
    }
}
