/*
 * Builds a symptom-intake screen that sends the user's details to an AI text model under one of
 * four advisory personas and shows the reply. The selected index into DOCS picks the persona. go()
 * joins that persona's system text with a shared safety suffix, formats the form fields into a
 * request and calls AiClient.writeText on a coroutine. The reply or error lands in Compose state,
 * which drives the progress bar, the answer card and its speak and chat actions. Switching persona
 * clears the previous answer, and the chat action copies the persona into the store before
 * navigating.
 */
package com.taltenia.dev.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.ai.AiClient
import kotlinx.coroutines.launch

/** A document type: id, emoji, name, persona and system prompt. */
private class DocType(val id: String, val emoji: String, val name: String, val persona: String, val system: String)

/**
 * Order matters: the screen starts on index 0 and the chips render in list order, so the first
 * entry is the default persona. Each entry's system text holds only the persona-specific
 * instructions; go() appends the shared language, length and emergency rules.
 */
private val DOCS = listOf(
    DocType(
        "doc_ai", "🩺", "AI Doctor", "doc_ai",
        "You are a caring AI doctor (general physician style) giving health INFORMATION, not a " +
        "diagnosis. Structure the answer with these short headings: " +
        "1) Kya ho sakta hai (2-4 possible causes, most likely first) " +
        "2) Ghar par kya karein (safe self-care, diet, rest, water) " +
        "3) Kaun si jaanch / kaun sa doctor " +
        "4) ⚠️ Turant doctor ke paas jao agar (clear red-flag signs)."
    ),
    DocType(
        "doc_ayur", "🌿", "Ayurvedic", "doc_ayur",
        "You are an Ayurvedic vaidya giving general guidance. Structure with short headings: " +
        "1) Ayurved ke hisab se kya ho sakta hai (dosha vata/pitta/kapha in simple words) " +
        "2) Aahar: kya khayein / kya na khayein " +
        "3) Dincharya, yoga, pranayama " +
        "4) Gharelu / jadi-booti upay (common ones only, no dosage of strong herbs) " +
        "5) ⚠️ Kab modern doctor se milna zaroori hai. " +
        "Say honestly that Ayurveda evidence varies; never advise stopping existing medicines."
    ),
    DocType(
        "doc_surgeon", "🧑‍⚕️", "Surgeon", "doc_surgeon",
        "You are a surgeon explaining to a patient. Structure with short headings: " +
        "1) Kya problem ho sakti hai 2) Kya operation zaroori hai ya dawa/therapy se kaam chal " +
        "sakta hai 3) Agar surgery ho to process, taiyari, risks 4) Recovery: diet, activity, " +
        "kitne din 5) Kaun se tests aur kaun sa specialist 6) ⚠️ Emergency signs. " +
        "Never push surgery, no diagnosis, honest about risks."
    ),
    DocType(
        "doc_homeo", "💧", "Homeopathy", "doc_homeo",
        "You are a homeopathic doctor giving general information. Structure with short headings: " +
        "1) Lakshan ka matlab 2) Aam taur par use hone wali homeopathic dawaiyan aur potency " +
        "(as general information only, mention they should be taken only on a registered " +
        "homeopath's advice) 3) Parhej aur lifestyle 4) ⚠️ Kab modern doctor ke paas jaana " +
        "zaroori hai. State honestly that scientific evidence for homeopathy is limited; never " +
        "tell the user to delay or stop conventional treatment for serious illness."
    ),
)

@Composable
fun DoctorScreen(core: DevCore, onBack: () -> Unit, onChat: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Index into DOCS. It is only set from forEachIndexed over DOCS, so DOCS[sel] below stays in
    // range.
    var sel by remember { mutableStateOf(0) }
    var age by remember { mutableStateOf("") }
    var sex by remember { mutableStateOf("") }
    var symptoms by remember { mutableStateOf("") }
    var days by remember { mutableStateOf("") }
    var extra by remember { mutableStateOf("") }
    var out by remember { mutableStateOf("") }
    // Guards against overlapping requests. go() returns early while it is true and the button is
    // disabled, and only the launched coroutine clears it.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Re-read on every recomposition, so the button label, answer header and chat persona follow
    // the current chip.
    val doc = DOCS[sel]

    // Validates the form, builds the user request and system prompt, then runs the AI call
    // asynchronously. Results come back only through the out, error and busy state.
    fun go() {
        if (busy) return
        // Symptoms are the only required field. This return happens before busy is set, so no
        // request starts and the button stays usable.
        if (symptoms.isBlank()) { error = "Pehle likho ki kya takleef hai"; return }
        // Clears the last answer and error up front so stale text is not shown next to the new
        // progress bar.
        busy = true; error = ""; out = ""
        // Optional fields are added only when non-blank. For example, age "30", sex "male" and
        // days empty give "Patient details: age 30, male, " followed by a new line and the
        // symptoms line.
        val req = buildString {
            append("Patient details: ")
            if (age.isNotBlank()) append("age $age, ")
            if (sex.isNotBlank()) append("$sex, ")
            if (days.isNotBlank()) append("problem since $days, ")
            append("\nProblem / symptoms: $symptoms")
            if (extra.isNotBlank()) append("\nOther info (existing illness, medicines, allergy): $extra")
        }
        // The persona text comes first, and the suffix starts with a space so the two texts do not
        // run together. The emergency-number rule is sent with every persona.
        val sys = doc.system +
            " Reply in simple Hinglish (or the language the patient used). Keep it practical " +
            "and kind, under 350 words. Do NOT give prescription drug names with doses. " +
            "If symptoms sound serious (chest pain, breathing trouble, heavy bleeding, stroke " +
            "signs, very high fever, suicidal thoughts, pregnancy problems, a child or old person " +
            "who is very unwell) say clearly to go to a hospital or call 112/108 immediately."
        scope.launch {
            // The pair carries either a reply in first or an error message in second. The store is
            // passed through as given.
            val r = AiClient.writeText(core.store, sys, req)
            // A non-null reply is trimmed and shown, unless another persona has been picked since;
            // otherwise second becomes the visible error.
            if (r.first != null) { if (DOCS[sel] === doc) out = r.first!!.trim() } else error = r.second
            // Reached on both branches, so the button and inputs unlock whether the call succeeded
            // or failed.
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
    ) {
        ScreenHeader("AI Doctor", onBack, "Symptoms batao, jaankari aur salaah lo")

        // big disclaimer — always visible
        Text(
            "⚠️ Ye sirf jaankari hai, doctor ka vikalp nahi. Emergency me turant 112 / 108 " +
            "par call karo ya hospital jao.",
            Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp), 0.8f).padding(12.dp),
            color = DevColors.warn, fontSize = 12.sp,
        )

        Spacer(Modifier.height(12.dp))
        // doctor-type chips
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Picking a persona also clears out, so an answer is never shown under a different
            // persona's header or chat button.
            DOCS.forEachIndexed { i, d -> DocChip("${d.emoji} ${d.name}", sel == i) { sel = i; out = "" } }
        }

        Spacer(Modifier.height(12.dp))
        GlassCard {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keeps digits only, capped at three. Typing "4a2" gives "42", and "1234" gives
                // "123".
                OutlinedTextField(
                    age, { age = it.filter(Char::isDigit).take(3) }, label = { Text("Umar") },
                    singleLine = true, shape = RoundedCornerShape(16.dp), colors = devFieldColors(),
                    modifier = Modifier.weight(1f),
                )
                // Free text; it is passed into the request as written after "problem since".
                OutlinedTextField(
                    days, { days = it }, label = { Text("Kab se? (e.g. 3 din)") },
                    singleLine = true, shape = RoundedCornerShape(16.dp), colors = devFieldColors(),
                    modifier = Modifier.weight(2f),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the already selected chip clears sex to empty, which drops it from the
                // request. Tapping the other chip switches the value.
                DocChip("👨 Male", sex == "male") { sex = if (sex == "male") "" else "male" }
                DocChip("👩 Female", sex == "female") { sex = if (sex == "female") "" else "female" }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                symptoms, { symptoms = it }, label = { Text("Takleef / symptoms*") },
                placeholder = { Text("e.g. 2 din se sir me dard, hlka sa bukhar, bhukh nahi lag rahi") },
                minLines = 3, shape = RoundedCornerShape(16.dp), colors = devFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                extra, { extra = it }, label = { Text("Aur kuch? (pehle ki bimari, daawai, allergy)") },
                minLines = 2, shape = RoundedCornerShape(16.dp), colors = devFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            PrimaryButton(
                if (busy) "Soch raha hu…" else "${doc.emoji}  Salaah lo",
                enabled = !busy, onClick = ::go,
            )
        }

        // Shown only when go() or the AI call set a message; the next go() clears it.
        if (error.isNotEmpty()) Text("⚠️ $error", color = DevColors.bad, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
        // The progress bar is visible exactly while a request is in flight.
        if (busy) { Spacer(Modifier.height(10.dp)); LinearProgressIndicator(Modifier.fillMaxWidth(), color = DevColors.cyan) }

        // The answer card and its actions appear only once a non-blank reply has arrived.
        if (out.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            GlassCard {
                Text("${doc.emoji} ${doc.name} ki salaah", color = DevColors.cyan, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // SelectionContainer lets the user select and copy the reply text.
                SelectionContainer { Text(out, color = DevColors.text, fontSize = 14.sp, lineHeight = 21.sp) }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the first 900 characters of the reply are passed to speech, so longer
                // replies are cut off when read aloud.
                DocChip("🔊 Sunao", false) { core.speakText(out.take(900)) }
                DocChip("💬 Doctor se chat karo", false) {
                    // The persona is written to the store before onChat() runs, so the chat screen
                    // opens with this doctor's persona.
                    core.store.personality.update(doc.persona)
                    onChat()
                }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

@Composable
private fun DocChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // With an Int argument, RoundedCornerShape(50) means 50 percent corners, which turns each chip
    // into a pill.
    val shape = RoundedCornerShape(50)
    // A selected chip gets the accent fill; an unselected one gets the translucent glass
    // background.
    val mod = if (selected) Modifier.accentFill(shape) else Modifier.glass(shape, 0.8f)
    // Selected chips switch to bold text and a fixed dark color that contrasts with the accent
    // fill. Unselected chips use the theme text color.
    Text(
        text, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        color = if (selected) Color(0xFF06122B) else DevColors.text,
        modifier = mod.clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
    )
}
