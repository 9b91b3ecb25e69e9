/*
 * Full-screen notice for a newer app version named by the account server (UpdateClient.check).
 * The update button opens the download link outside the app; an optional update can be put off
 * with "Baad me", a forced one cannot.
 */
package com.taltenia.dev.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.data.UpdateInfo
import com.taltenia.dev.voice.VState

/** [tick] is taken like every top screen's, so returning from the download page recomposes it. */
@Composable
fun UpdateScreen(info: UpdateInfo, tick: Int, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Back puts off an optional update; on a forced one it does nothing.
    BackHandler { if (!info.force) onDismiss() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuroraBackdrop()
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(24.dp))
            Orb(VState.Idle, 0f, 150.dp)
            Text("Naya version aaya hai", color = DevColors.text, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(12.dp))
            GlassCard {
                Text("⬆ Version ${info.name.ifBlank { info.code.toString() }}", color = DevColors.cyan,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (info.notes.isNotBlank()) Text(info.notes, color = DevColors.muted, fontSize = 13.sp)
                if (info.force) Text("Ye update zaroori hai; iske bina app aage nahi chalega.",
                    color = DevColors.warn, fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))
            PrimaryButton("Update karo  →", enabled = info.url.isNotBlank()) {
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Toast.makeText(ctx, "Download link nahi khul paaya", Toast.LENGTH_SHORT).show()
                }
            }
            if (!info.force) {
                Spacer(Modifier.height(10.dp))
                Text("Baad me", color = DevColors.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable { onDismiss() }.padding(8.dp))
            }
        }
    }
}
