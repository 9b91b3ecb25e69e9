/*
 * Collects a palm photo, a date of birth, or a name plus date of birth, then sends a prompt built
 * on a shared base instruction to the AI client and shows the reply in a selectable card that can
 * be spoken aloud or carried into chat. Palm photos first pass through loadAstroPhoto on the IO
 * dispatcher, which shrinks them, turns them upright and re-encodes them as JPEG. All screen state
 * lives in remembered Compose variables. go() picks its branch from mode, sets busy before it
 * launches a coroutine and clears busy when the result arrives, so a second request is refused
 * meanwhile.
 */
package com.taltenia.dev.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.ai.AiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * Prefix shared by all three modes; each branch appends its own instructions right after it, which
 * is why the string ends with a space.
 */
private const val ASTRO_BASE =
    "You are a warm, experienced Indian jyotishi and hast-rekha (palmistry) reader. " +
    "Reply in simple Hinglish (Roman Hindi), friendly and positive but honest. This is for entertainment and " +
    "cultural guidance: never predict death, serious illness, accidents, court cases, or give medical, legal, or " +
    "investment/lottery advice. Never claim certainty; use phrases like 'sanket milta hai'. " +
    "Keep it under 380 words, use short headings with emojis, and end with 1-2 simple, positive suggestions. "

/**
 * Returns the photo with an empty message on success, or null with a user-facing message on
 * failure; the caller checks only the first element.
 */
private suspend fun loadAstroPhoto(ctx: Context, uri: Uri): Pair<AstroPhoto?, String> = withContext(Dispatchers.IO) {
    try {
        // Bounds first, then decode at reduced size so a huge photo never blows memory.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and allocates
        // no pixels; the stream is used up, so later steps open the uri again.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // Doubles the sample size until both sides are at most 1400 after division, e.g. 4000x3000
        // tries 1 (4000), 2 (2000) and stops at 4 (1000x750).
        while (opts.outWidth / sample > 1400 || opts.outHeight / sample > 1400) sample *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = sample }
        // A null stream or a failed decode both end here with the "khul nahi payi" message.
        val decoded = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o2) }
            ?: return@withContext null to "Photo khul nahi payi"
        var bmp = decoded
        // Honour EXIF orientation so the palm isn't sideways; if that fails the photo is kept as decoded.
        try {
            // Only the three plain rotation tags map to an angle; mirrored, transposed or missing
            // tags give 0, and the photo is left as decoded.
            val rot = ctx.contentResolver.openInputStream(uri)?.use {
                when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
            if (rot != 0f) {
                val m = Matrix().apply { postRotate(rot) }
                // Builds a new rotated bitmap with filtering on; the width and height swap for 90
                // and 270 degrees.
                bmp = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
            }
        } catch (ignored: Exception) {
        }
        val bos = ByteArrayOutputStream()
        // The same bitmap serves as the on-screen thumbnail and, as JPEG bytes at quality 88, as
        // the upload that go() sends with type image/jpeg.
        bmp.compress(Bitmap.CompressFormat.JPEG, 88, bos)
        AstroPhoto(bos.toByteArray(), bmp) to ""
    } catch (e: Exception) { null to "Photo nahi khuli: ${e.message}" }
}

@Composable
fun AstroScreen(core: DevCore, onBack: () -> Unit, onChat: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The card and go() treat every value other than 0 and 1 as the name plus DOB mode.
    var mode by remember { mutableStateOf(0) } // 0 palm, 1 dob, 2 name+dob
    var name by remember { mutableStateOf("") }
    var dob by remember { mutableStateOf("") }
    var tob by remember { mutableStateOf("") }      // optional time of birth
    var place by remember { mutableStateOf("") }    // optional place of birth
    var ask by remember { mutableStateOf("") }      // optional question / focus
    // The two hand chips toggle: tapping the selected one sets this back to "", and the prompt
    // then leaves out the hand line.
    var hand by remember { mutableStateOf("") } // "", "left", "right"
    var photo by remember { mutableStateOf<AstroPhoto?>(null) }
    var out by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // A cancelled pick returns null and is ignored. A good photo clears the old reading and error;
    // a failed load keeps the previous photo and shows only the error.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val (p, e) = loadAstroPhoto(ctx, uri)
            if (p != null) { photo = p; error = ""; out = "" } else error = e
        }
    }

    // Optional read-context shared by the DOB modes.
    fun extras(): String = buildString {
        // Each blank field is skipped, e.g. a time of "10:45 AM" with blank place and question
        // adds just "\nBirth time: 10:45 AM". Palm mode does not call this and adds the question
        // inline as "Focus on".
        if (tob.isNotBlank()) append("\nBirth time: $tob")
        if (place.isNotBlank()) append("\nBirth place: $place")
        if (ask.isNotBlank()) append("\nUser's question / focus: $ask")
    }

    fun go() {
        // Second guard besides the disabled button, so a request already in flight cannot be
        // doubled.
        if (busy) return
        error = ""; out = ""
        when (mode) {
            0 -> {
                // Validation failures return before busy is set, so no coroutine starts and the
                // button stays enabled.
                val p = photo ?: run { error = "Pehle hatheli ki saaf photo chuno"; return }
                busy = true
                val prompt = ASTRO_BASE +
                    "The attached image should be a palm. If it is NOT a clear palm, say politely to send a clearer, " +
                    "well-lit, open-palm photo and stop. Otherwise read: Jeevan rekha, Mastishk (head) rekha, Hriday (heart) " +
                    "rekha, Bhagya rekha if visible, hand shape and mounts. " +
                    (if (hand.isNotBlank()) "Hand: $hand. " else "") +
                    (if (ask.isNotBlank()) "Focus on: $ask. " else "")
                // The result counts as success when its error is empty; busy is cleared on both
                // paths.
                scope.launch {
                    val r = AiClient.studioUnderstand(core.store, prompt, p.bytes, "image/jpeg")
                    if (r.error.isEmpty()) out = r.text else error = r.error
                    busy = false
                }
            }
            1 -> {
                if (dob.isBlank()) { error = "Janm tithi (DOB) likho, jaise 15-08-1998"; return }
                busy = true
                val sys = ASTRO_BASE +
                    "Use the date of birth to give: Janm rashi/sun sign (state the assumption if time unknown), mool-ank " +
                    "(birth number) and bhagyank (destiny number) from numerology, personality, career, relationships, " +
                    "lucky colour/day/number, and a short outlook for this year."
                val req = "Date of birth: $dob" + extras()
                scope.launch {
                    val r = AiClient.writeText(core.store, sys, req)
                    // writeText returns a pair of the text, or null, and an error message; a
                    // non-null text is trimmed before display.
                    if (r.first != null) out = r.first!!.trim() else error = r.second
                    busy = false
                }
            }
            else -> {
                // Both fields must be non-blank, else the request is refused with a single
                // message.
                if (name.isBlank() || dob.isBlank()) { error = "Naam aur DOB dono likho"; return }
                busy = true
                val sys = ASTRO_BASE +
                    "Use the NAME and date of birth to give: naam ank (name numerology, Chaldean or Pythagorean – say which), " +
                    "mool-ank and bhagyank, rashi, personality, career, love/relationship, lucky colour/day/number, whether the " +
                    "name vibration matches the birth number, and a short outlook for this year."
                // Name and DOB lines come first, then any extras, e.g. "Name: ...\nDate of birth:
                // 15-08-1998\nBirth place: Delhi".
                val req = "Name: $name\nDate of birth: $dob" + extras()
                scope.launch {
                    val r = AiClient.writeText(core.store, sys, req)
                    if (r.first != null) out = r.first!!.trim() else error = r.second
                    busy = false
                }
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScreenHeader("🔮 AI Astrologer", onBack, "Hatheli, DOB ya naam + DOB se jaano")

        Text(
            "ℹ️ Jyotish / hast-rekha manyata aur manoranjan par based hai. Ye medical, legal ya paise ki salaah nahi hai.",
            Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp), 0.8f).padding(12.dp),
            color = DevColors.warn, fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))

        // Switching mode clears the reading and error but keeps every typed field, the photo and
        // the hand choice.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            AstroChip("🖐️ Hatheli photo", mode == 0) { mode = 0; out = ""; error = "" }
            AstroChip("📅 DOB se", mode == 1) { mode = 1; out = ""; error = "" }
            AstroChip("🔤 Naam + DOB", mode == 2) { mode = 2; out = ""; error = "" }
        }
        Spacer(Modifier.height(12.dp))

        GlassCard {
            if (mode == 0) {
                photo?.let {
                    // Fit scaling shows the whole palm inside a 220dp-high box without cropping.
                    Image(it.thumb.asImageBitmap(), null, Modifier.fillMaxWidth().height(220.dp), contentScale = ContentScale.Fit)
                    Spacer(Modifier.height(8.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Always passed false, so the picker chip is never shown as selected; only its
                    // label changes once a photo exists.
                    AstroChip(if (photo == null) "📷 Photo chuno" else "🔄 Badlo", false) { pick.launch("image/*") }
                    AstroChip("🤚 Seedha", hand == "right") { hand = if (hand == "right") "" else "right" }
                    AstroChip("✋ Ulta", hand == "left") { hand = if (hand == "left") "" else "left" }
                }
                Text(
                    "Tip: khuli hatheli, achhi roshni, lines saaf dikhein, hath seedha rakho.",
                    Modifier.padding(top = 6.dp), color = DevColors.muted, fontSize = 12.sp
                )
            } else {
                if (mode == 2) {
                    OutlinedTextField(name, { name = it }, label = { Text("Pura naam") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = devFieldColors())
                    Spacer(Modifier.height(8.dp))
                }
                // DOB is capped at 20 characters and birth time below at 12; name, place and
                // question have no cap.
                OutlinedTextField(dob, { dob = it.take(20) }, label = { Text("Janm tithi (DOB)") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = devFieldColors())
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(tob, { tob = it.take(12) }, label = { Text("Janm samay (jaise 10:45 AM)") },
                        singleLine = true, modifier = Modifier.weight(1f), shape = RoundedCornerShape(16.dp), colors = devFieldColors())
                    OutlinedTextField(place, { place = it }, label = { Text("Janm sthan (jaise Delhi)") },
                        singleLine = true, modifier = Modifier.weight(1f), shape = RoundedCornerShape(16.dp), colors = devFieldColors())
                }
            }
            Spacer(Modifier.height(8.dp))
            // Optional question — applies to every mode.
            OutlinedTextField(ask, { ask = it }, label = { Text("Koi khaas sawaal? (optional)") },
                placeholder = { Text("jaise career, shadi, sehat") }, minLines = 2,
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = devFieldColors())
            Spacer(Modifier.height(12.dp))
            // Disabled while busy; the label also switches to show that a reading is in progress.
            PrimaryButton(
                if (busy) "Dekh raha hu…" else "🔮  Bhavishya batao",
                enabled = !busy, onClick = { go() }
            )
        }

        if (error.isNotEmpty()) Text("⚠️ $error", Modifier.padding(top = 10.dp), color = DevColors.bad, fontSize = 13.sp)
        // The progress bar appears only while busy; the error line above stays until the next
        // request or mode change clears it.
        if (busy) { Spacer(Modifier.height(10.dp)); LinearProgressIndicator(Modifier.fillMaxWidth(), color = DevColors.cyan) }

        if (out.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            GlassCard {
                Text("🔮 Aapka reading", color = DevColors.cyan, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                SelectionContainer { Text(out, color = DevColors.text) }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Speaks at most the first 900 characters of the reading.
                AstroChip("🔊 Sunao", false) { core.speakText(out.take(900)) }
                // Sets the personality to "astro" and applies voice settings after that change,
                // then navigates to chat.
                AstroChip("💬 Astrologer se chat", false) { core.store.personality.update("astro"); core.applyVoiceSettings(); onChat() }
            }
        }

        Spacer(Modifier.height(30.dp))
    }
}

@Composable
private fun AstroChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The selected chip gets the accent fill with dark text and bold weight, others a glass look;
    // RoundedCornerShape(50) means 50 percent corners, giving a pill shape.
    val m = if (selected) Modifier.accentFill(RoundedCornerShape(50)) else Modifier.glass(RoundedCornerShape(50), 0.8f)
    Text(
        text, m.clickable { onClick() }.padding(horizontal = 14.dp, vertical = 9.dp),
        color = if (selected) Color(0xFF06122B) else DevColors.text, fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
    )
}
