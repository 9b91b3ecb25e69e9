/*
 * Runs the owner-voice enrollment screen: it records five spoken sentences one after another,
 * turns the clips into a voice profile, and saves that profile as JSON in the core store. The step
 * state decides what the first card shows: a start button when idle, the current sentence with a
 * live level bar while recording, or a processing note afterwards. Recording first stops the
 * core's voice engine and restarts it at the end only if the always-on setting is true. Once a
 * profile exists, more controls switch owner-only listening and set a strictness value of "easy",
 * "normal" or "strict", with LockChip drawing each choice.
 */
package com.taltenia.dev.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.taltenia.dev.DevCore
import com.taltenia.dev.voice.VoicePrint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Enrollment sentences, one recording per sentence.
private val SENTENCES = listOf(
    "Namaste Sarthi, meri awaaz ko achhe se pehchaan lo.",
    "Aaj mausam bahut accha hai, mujhe gaane sunne hain aur kuch kaam bhi karwane hain.",
    "Ek, do, teen, char, paanch, chhe, saat, aath, nau, das.",
    "Sarthi, mujhe kal subah chhe baje uthna hai, yaad dilana.",
    "Mera phone, meri awaaz, mera assistant. Sirf main hi isse baat karunga.",
)

@Composable
fun VoiceLockScreen(core: DevCore, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val s = core.store
    val scope = rememberCoroutineScope()

    // The values 0..4 are indexes into SENTENCES, so the recording branch can read SENTENCES[step]
    // directly.
    var step by remember { mutableStateOf(-1) }      // -1 idle, 0..4 recording, 5 processing
    // The record callback writes this input level and the progress bar reads it; it goes back to 0
    // after every run.
    var level by remember { mutableStateOf(0f) }
    // An empty message hides the status text, and ok picks a good or warning color for it.
    var msg by remember { mutableStateOf("") }
    var ok by remember { mutableStateOf(false) }

    // Being enrolled only means the stored profile JSON is not blank, and this is re-read on every
    // recomposition.
    val enrolled = s.ownerVoice.value.isNotBlank()
    // The permission is checked when the screen composes, and nothing here asks for it; a missing
    // grant only shows a message when the button is pressed.
    val micOk = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenHeader("Meri awaaz (Owner voice)", onBack)

        GlassCard {
            Text(
                if (enrolled) "✅ Aapki awaaz save hai" else "🎙️ Apni awaaz ek baar record karo",
                color = DevColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "5 chhote vaakya bolne hain (lagbhag 40 second). Iske baad Sarthi background me " +
                    "sirf aapki awaaz sunega; aas-paas ke log, TV ya doosre bolne wale ko wo sunega hi nahi.",
                color = DevColors.muted, fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))

            // The range 0..4, the "/5" label and the processing value 5 all assume exactly five
            // sentences.
            if (step in 0..4) {
                Text("Ye bolo (${step + 1}/5):", color = DevColors.cyan, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text("“${SENTENCES[step]}”", color = DevColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                LinearProgressIndicator(
                    progress = { level },
                    modifier = Modifier.fillMaxWidth(),
                    color = DevColors.cyan,
                )
                Spacer(Modifier.height(6.dp))
                Text("🔴 Record ho raha hai... (6 second)", color = DevColors.warn, fontSize = 12.sp)
            } else if (step == 5) {
                Text("Awaaz process ho rahi hai...", color = DevColors.muted, fontSize = 13.sp)
            } else {
                PrimaryButton(
                    text = if (enrolled) "🔁  Dobara record karo" else "🎙️  Record shuru karo",
                    onClick = {
                        if (step != -1) return@PrimaryButton
                        if (!micOk) {
                            // A click that comes while a run is in progress (step is not -1) is
                            // ignored, so two recording loops cannot start at once. Without the
                            // mic permission the click only sets a warning.
                            msg = "Pehle microphone permission do (Settings > Permissions)."; ok = false; return@PrimaryButton
                        }
                        msg = ""
                        scope.launch {
                            // Stop the voice engine before recording in-app.
                            core.voice.stopByUser()
                            // Waits half a second after stopping the engine before the first
                            // sentence is shown and the mic is opened.
                            delay(500)
                            val clips = ArrayList<ShortArray>()
                            for (i in SENTENCES.indices) {
                                step = i
                                // Gives the user 900 ms to read the new sentence before capture
                                // starts.
                                delay(900)
                                val c = withContext(Dispatchers.IO) {
                                    // Each clip is captured for 6000 ms on the IO dispatcher,
                                    // which matches the "6 second" label, and the callback keeps
                                    // the level bar updated.
                                    VoicePrint.record(6000) { lvl -> level = lvl }
                                }
                                // A null recording is skipped, so enroll may get fewer than five
                                // clips, or none at all if every capture fails.
                                if (c != null) clips.add(c)
                            }
                            step = 5
                            // The profile is built off the main thread. A null result is treated
                            // as a failed enrollment and shows the retry advice.
                            val p = withContext(Dispatchers.Default) { VoicePrint.enroll(clips) }
                            if (p == null) {
                                msg = "Awaaz kam ya bahut dheemi aayi. Shant jagah par, phone ko munh ke paas rakhkar dobara try karo."
                                ok = false
                            } else {
                                // Saving a profile also turns owner-only listening on, so
                                // re-recording turns the lock back on even if the user had
                                // switched it off.
                                s.ownerVoice.update(p.toJson())
                                s.ownerVoiceOn.update(true)
                                msg = "Ho gaya! Ab background me sirf aapki awaaz suni jayegi."
                                ok = true
                            }
                            // Whatever the result, the screen goes back to idle and the start
                            // button appears again, labelled for re-recording once a profile is
                            // saved.
                            step = -1; level = 0f
                            // Resume always-on if it was enabled.
                            if (s.alwaysOn.value) core.voice.userPaused = false
                        }.invokeOnCompletion {
                            // Leaving the screen cancels the run before the step above; always-on
                            // resumes all the same.
                            if (it != null && s.alwaysOn.value) core.voice.userPaused = false
                        }
                    },
                )
            }
            if (msg.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(msg, color = if (ok) DevColors.good else DevColors.warn, fontSize = 13.sp)
            }
        }

        // The lock switch, the strictness chips and the privacy note appear only after a profile
        // has been saved.
        if (enrolled) {
            Spacer(Modifier.height(12.dp))
            GlassCard {
                // The switch writes the store directly, so a change takes effect without another
                // enrollment.
                SwitchRow(
                    "🔒", "Sirf meri awaaz sune",
                    "ON: baaki sab ki awaaz Sarthi tak pahunchti hi nahi. OFF: pehle jaisa, sabki sunega.",
                    s.ownerVoiceOn.value,
                ) { s.ownerVoiceOn.update(it) }
                Spacer(Modifier.height(10.dp))
                Text("Pehchaan kitni sakht ho", color = DevColors.muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A chip shows as selected only when the stored string matches it exactly; any
                    // other stored value leaves all three unselected.
                    LockChip("Narm (aasani se sune)", s.ownerStrict.value == "easy") { s.ownerStrict.update("easy") }
                    LockChip("Normal", s.ownerStrict.value == "normal") { s.ownerStrict.update("normal") }
                    LockChip("Sakht", s.ownerStrict.value == "strict") { s.ownerStrict.update("strict") }
                }
                Text(
                    "Agar Sarthi aapko hi nahi sun raha to \"Narm\" karo; agar doosre ki awaaz bhi chal jaye to \"Sakht\" karo.",
                    color = DevColors.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp),
                )
                Spacer(Modifier.height(10.dp))
                Text("Naya session shuru hone par (mic dobara chalne par) badlav lagu hota hai.", color = DevColors.muted, fontSize = 11.sp)
            }

            Spacer(Modifier.height(12.dp))
            GlassCard {
                Text("Sir: audio kabhi phone se bahar nahi jata — ye sirf passphrase-jaisa digital signature hai.",
                    color = DevColors.muted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one pill-shaped choice: the selected one gets the accent fill with fixed dark bold text,
 * and the others get the glass background at 0.8f with the normal text color. The whole pill
 * responds to clicks.
 */
@Composable
private fun LockChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(50)
    // A shape of 50 gives rounded corners at 50 percent, so the ends of the chip are fully
    // rounded.
    val mod = if (selected) Modifier.accentFill(shape) else Modifier.glass(shape, 0.8f)
    Text(
        text,
        modifier = mod.clickable { onClick() }.padding(horizontal = 14.dp, vertical = 9.dp),
        color = if (selected) androidx.compose.ui.graphics.Color(0xFF06122B) else DevColors.text,
        fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
    )
}
