/*
 * Renders a settings screen where the user enters a Groq key, a Gemini key and, optionally, model
 * names, all read from and written to core.store. Each text field writes its trimmed value to the
 * store on every keystroke. The save buttons write the same value again and only set the status
 * text beside each card. The Gemini save also launches checkGeminiKey in a coroutine and turns its
 * result into that status. The model fields appear only while the advanced toggle is on.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import kotlinx.coroutines.launch

// Lays out the Groq and Gemini key cards with their status pills, and the optional model-name fields.
@Composable
fun ConnectionsScreen(core: DevCore, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These local copies hold the raw typed text, untrimmed, while the store gets the trimmed
    // form, so a key typed with spaces still displays as typed.
    var gemini by remember { mutableStateOf(core.store.geminiKey.value) }
    var groq by remember { mutableStateOf(core.store.groqKeys.value) }
    // The status starts as "Saved" only when the store already holds a non-blank key; otherwise it
    // is empty. The matching ok flag starts as null, meaning no check result yet.
    var gStatus by remember { mutableStateOf(if (core.store.geminiKey.value.isBlank()) "" else "Saved") }
    var qStatus by remember { mutableStateOf(if (core.store.groqKeys.value.isBlank()) "" else "Saved") }
    var gOk by remember { mutableStateOf<Boolean?>(null) }
    var qOk by remember { mutableStateOf<Boolean?>(null) }
    var editModels by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenHeader("Connections", onBack)
        Text("Dev aapki apni keys se baat karta hai. Keys sirf is phone par save hoti hain. Bina key ke Dev jawab nahi dega.", color = DevColors.muted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))

        GlassCard {
            Row(verticalAlignment = Alignment.Top) {
                Text("Groq key", modifier = Modifier.weight(1f), color = DevColors.text, fontSize = 16.sp)
                StatusPill(qStatus, qOk)
            }
            Text("Jab aap Gemini key nahi dete, Dev yahi se jawab deta hai. Saaf Hindi ke liye behtar.", color = DevColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // Every edit trims and persists the key immediately, so leaving the screen without
            // pressing save still keeps the latest text.
            OutlinedTextField(
                value = groq, onValueChange = { groq = it; core.store.groqKeys.update(it.trim()) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Groq API key") }, visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Saving Groq runs no network check; it stores the trimmed key and shows "Saved", or
            // clears the status when the trimmed key is blank.
            PrimaryButton("Save Groq key", onClick = {
                core.store.groqKeys.update(groq.trim())
                if (groq.trim().isBlank()) { qStatus = ""; qOk = null } else { qStatus = "Saved"; qOk = null }
            })
        }
        Spacer(Modifier.height(12.dp))

        GlassCard {
            Row(verticalAlignment = Alignment.Top) {
                Text("Gemini key", modifier = Modifier.weight(1f), color = DevColors.text, fontSize = 16.sp)
                StatusPill(gStatus, gOk)
            }
            Text("Backup AI. Groq na chale ya key na ho to Gemini jawab dega.", color = DevColors.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = gemini, onValueChange = { gemini = it; core.store.geminiKey.update(it.trim()) }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Gemini API key") }, visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            PrimaryButton("Save Gemini key", onClick = {
                core.store.geminiKey.update(gemini.trim())
                if (gemini.trim().isBlank()) { gStatus = ""; gOk = null } else { gStatus = "Checking…"; gOk = null
                    // The scope comes from rememberCoroutineScope, so the check is cancelled if
                    // the screen leaves composition. The result's first element drives the
                    // outcome: true shows the third element, or "Connected" when that is blank;
                    // false shows "Issue"; null shows "Saved locally". For example, (true, _, "")
                    // becomes "Connected".
                    scope.launch { checkGeminiKey(gemini.trim()).let { ok ->
                        gOk = ok.first
                        gStatus = if (ok.first == true) (ok.third.ifBlank { "Connected" } ) else if (ok.first == false) "Issue" else "Saved locally"
                    } }
                }
            })
            TextButton(onClick = { openUrl(ctx, "https://aistudio.google.com/app/apikey") }) { Text("Google AI Studio ↗ se free key lein") }
        }
        Spacer(Modifier.height(8.dp))
        // The toggle only flips visibility. The key fields above are unaffected.
        TextButton(onClick = { editModels = !editModels }) { Text(if (editModels) "Hide model names" else "Advanced: model names") }
        if (editModels) {
            // This state is remembered inside the if block, so hiding the section drops it.
            // Showing it again re-reads the store, which already holds every trimmed edit.
            var groqModel by remember { mutableStateOf(core.store.groqModel.value) }
            var geminiModel by remember { mutableStateOf(core.store.geminiModel.value) }
            OutlinedTextField(
                value = groqModel, onValueChange = { groqModel = it; core.store.groqModel.update(it.trim()) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Groq model") }, singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // A blank Gemini model is still written to the store as an empty string. The label
            // marks this field as optional.
            OutlinedTextField(
                value = geminiModel,
                onValueChange = { geminiModel = it; core.store.geminiModel.update(it.trim()) },
                modifier = Modifier.fillMaxWidth(), label = { Text("Gemini model (fallback, optional)") }, singleLine = true,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
