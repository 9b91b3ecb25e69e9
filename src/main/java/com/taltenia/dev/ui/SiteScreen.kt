/*
 * Shows one saved website inside a WebView. It opens the pending site if one is set, otherwise the
 * first listed site. A row of buttons lets the user switch sites, share the code as text, share it
 * as a zip, or delete it. The file is read again on every recomposition, and when it is missing or
 * unreadable a hint card replaces both the buttons and the preview. The current name and a version
 * counter form a tag key on the WebView, so the page reloads only when that key changes.
 */
package com.taltenia.dev.ui

import android.content.Intent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.taltenia.dev.DevCore
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// A saved website (index.html) rendered live. Code is hidden behind a share
// action on demand. Saved sites can be switched and deleted.

@Composable
fun SiteScreen(core: DevCore, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var version by remember { mutableStateOf(0) }
    // The remembered start value is computed only on first composition, so pendingSite is read
    // once here.
    var current by remember { mutableStateOf(core.pendingSite ?: core.sites().firstOrNull()?.name) }
    var pick by remember { mutableStateOf(false) }
    // Clearing pendingSite after the first composition keeps later visits from being forced back
    // to that site, because current already holds it.
    LaunchedEffect(Unit) { core.pendingSite = null }

    val all = core.sites()
    // This is null when no name is chosen or the file no longer exists.
    val file = current?.let { File(core.siteDir(), it) }?.takeIf { it.exists() }
    // A read failure gives null, just like a missing file, so either case shows the empty hint
    // card.
    val html = file?.let { try { it.readText() } catch (e: Exception) { null } }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        ScreenHeader("My websites", onBack,
            subtitle = "${all.size} saved • ${core.store.assistantName.value} ne banayi")

        // In the else branch html is smart-cast to non-null, which lets the zip and WebView code
        // use it directly.
        if (html == null) {
            GlassCard { Text("Abhi koi website nahi banayi.\nChat me bolo: “mere liye karkya par ek site banao”.",
                color = DevColors.muted, fontSize = 13.sp) }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                SiteBtn("📂 ${all.size}") { pick = true }            // switch site
                SiteBtn("📤 Share code") {                           // share index.html text
                    val i = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, html)
                        putExtra(Intent.EXTRA_SUBJECT, "Website (index.html)")
                    }
                    ctx.startActivity(Intent.createChooser(i, "Website code share karo").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                SiteBtn("🗜 Zip") {                                   // share index.html as a .zip
                    try {
                        val dir = File(ctx.cacheDir, "studio").apply { mkdirs() }
                        // The millisecond timestamp in the name keeps earlier zips in the cache
                        // folder from being overwritten.
                        val zip = File(dir, "website_${System.currentTimeMillis()}.zip")
                        // use closes the stream and finishes the archive before the URI is handed
                        // to another app.
                        ZipOutputStream(FileOutputStream(zip)).use { z ->
                            z.putNextEntry(ZipEntry("index.html")); z.write(html.toByteArray()); z.closeEntry()
                        }
                        // The authority must match a FileProvider declared for this app that
                        // covers the cache folder, otherwise getUriForFile throws and the toast
                        // shows instead.
                        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", zip)
                        val i = Intent(Intent.ACTION_SEND).apply {
                            type = "application/zip"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The read grant lets the receiving app open the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        ctx.startActivity(Intent.createChooser(i, "Website zip").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) { Toast.makeText(ctx, "Zip nahi bana: ${e.message ?: ""}", Toast.LENGTH_LONG).show() }
                }
                SiteBtn("🗑 Delete") {
                    // After deleting, the screen falls back to the first remaining site, or to
                    // null, which shows the hint card. Bumping version changes the WebView key
                    // even if the name and length come out the same.
                    file?.delete(); current = core.sites().firstOrNull()?.name; version++
                }
            }
            Spacer(Modifier.height(10.dp))

            // The factory runs once and update runs on every recomposition. The page loads only
            // when the "name:length:version" key differs from the tag, so switching from a.html of
            // 1200 chars to b.html of 800 chars changes "a.html:1200:0" into "b.html:800:0" and
            // reloads.
            AndroidView(
                factory = { c -> WebView(c).apply {
                    // A plain WebViewClient keeps link navigation inside this view instead of
                    // handing it to an external browser.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = WebViewClient()
                } },
                modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(18.dp)),
                update = { w ->
                    val key = "${current ?: ""}:${html.length}:$version"
                    if (w.tag != key) { w.tag = key; w.loadDataWithBaseURL("https://sarthi.local/", html, "text/html", "UTF-8", null) }
                }
            )
            Spacer(Modifier.height(10.dp))
        }
    }

    if (pick) {
        // Sizes use integer division, so a 1500-byte file shows as 1 KB.
        val fmt = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault())
        // Each entry pairs a file name with its label. Picking one makes it current and closes the
        // dialog.
        ChoiceDialog("Websites",
            all.map { it.name to "🌐 ${fmt.format(Date(it.lastModified()))}  •  ${it.length()/1024} KB" },
            current ?: "", { pick = false },
            { current = it; pick = false })
    }
}

@Composable
private fun SiteBtn(label: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the whole padded pill responds to taps.
    Text(label, modifier = Modifier.glass(RoundedCornerShape(50), 0.9f).clickable { onClick() }
        .padding(horizontal = 14.dp, vertical = 9.dp), color = DevColors.text, fontSize = 13.sp)
}
