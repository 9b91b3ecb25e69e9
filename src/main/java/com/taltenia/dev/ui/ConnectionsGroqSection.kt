/*
 * Renders the Groq key entry block as a callable object, so it can stand in for a ColumnScope
 * content lambda in the caller's column. The key text lives in the groq state and is written to
 * core.store.groqKeys on every edit and again on save. Saving picks one key to check and sets
 * qStatus and qOk to a pending state. It then launches AiClient.testGroq on the supplied scope and
 * writes the outcome back to the same states, which the header's StatusPill reads.
 */
package com.taltenia.dev.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.ai.AiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConnectionsGroqSection(
    private val core: DevCore,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val qStatus: MutableState<String>,
    private val qOk: MutableState<Boolean?>,
    private val groq: MutableState<String>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("Chat - Groq keys", color = DevColors.text, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        StatusPill(qStatus.value, qOk.value)
                    }
                    Text("Fast replies. Kai keys comma (,) se alag karke daal sakte ho, ek limit hit kare to dusri use hogi.",
                        color = DevColors.muted, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = groq.value,
                        onValueChange = { groq.value = it; core.store.groqKeys.update(it.trim()) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Groq API keys") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("Save Groq keys") {
                        core.store.groqKeys.update(groq.value.trim())
                        // Only the first non-empty key is verified
                        val k = groq.value.split(",", "\n", " ").map { it.trim() }.firstOrNull { it.isNotEmpty() }
                        // With no usable key, the status is cleared and ok reset to null, and no
                        // network check is started.
                        if (k == null) { qStatus.value = ""; qOk.value = null }
                        else {
                            qStatus.value = "Checking…"; qOk.value = null
                            scope.launch { val r = AiClient.testGroq(k); qOk.value = r.first
                                // r.first decides the outcome, and on failure r.second is shown
                                // cut to its first 60 characters.
                                qStatus.value = if (r.first) "Verified" else "Not working: ${r.second.take(60)}" }
                        }
                    }
                    TextButton(onClick = { openUrl(ctx, "https://console.groq.com/keys") }) { Text("Get Groq key") }
    }
}
