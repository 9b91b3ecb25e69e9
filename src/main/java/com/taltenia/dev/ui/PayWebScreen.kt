/*
 * Shows a payment page in a WebView loaded from PayFlow.url, with a close action, a status message
 * line and a manual check button. Links with non-web schemes become intents handed to other apps.
 * When a finished page URL contains "spay-return", the returned flag flips and an effect polls
 * checkPayment. checkPayment refreshes and enforces plans through Plans on core.store, then
 * compares the active plan with PayFlow.startPlan and PayFlow.startExp. Back and the close text
 * both call finish, which clears PayFlow.url and refreshes plans in the composition's coroutine
 * scope.
 */
package com.taltenia.dev.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.taltenia.dev.DevCore
import com.taltenia.dev.data.PayFlow
import com.taltenia.dev.data.Plans
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * In-app payment page. When the page reaches a spay-return URL, the app
 * polls the server until the new or extended plan shows up.
 */
@Composable
fun PayWebScreen(core: DevCore, tick: Int) {
    val context = LocalContext.current
    val s = core.store
    val scope = rememberCoroutineScope()
    // Only ever set to true here, so the polling effect below runs its loop at most once per
    // screen instance.
    var returned by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var wv by remember { mutableStateOf<WebView?>(null) }

    // PayFlow.url is cleared synchronously before the refresh is launched. Plans.enforce runs
    // whether or not refresh succeeded.
    fun finish() {
        PayFlow.url = ""
        scope.launch { Plans.refresh(s); Plans.enforce(core) }
    }

    // Returns false without enforcing when refresh fails. Example: if startPlan matches and
    // startExp is 1000000, a planExp of "1003601" counts as changed but "1003600" does not. A
    // planExp that does not parse as a number counts as 0.
    suspend fun checkPayment(): Boolean {
        // true only if a NEW/extended plan is now active
        val ok = Plans.refresh(s)
        if (!ok) return false
        Plans.enforce(core)
        val changed = s.planActive() && (
            s.planName.value != PayFlow.startPlan ||
            (s.planExp.value.toLongOrNull() ?: 0L) > PayFlow.startExp + 3600)
        if (changed) PayFlow.url = ""
        return changed
    }

    // Runs in the same scope as finish, so it can overlap with the automatic polling. On success
    // the message is cleared; on failure it is replaced with a retry hint.
    fun checkNow() {
        scope.launch {
            msg = "Check ho raha hai…"
            val paid = checkPayment()
            msg = if (paid)
                ""
            else "Abhi plan nahi mila. 1-2 minute baad dobara check karo."
        }
    }

    // once payment page returns, start checking for unlock
    LaunchedEffect(returned) {
        // The effect also runs on first composition with returned false and exits here. It
        // restarts only when the key flips to true.
        if (!returned) return@LaunchedEffect
        msg = "Payment mil raha hai, plan chalu ho raha hai…"
        // poll up to 20 times, 3 s apart
        repeat(20) {
            if (checkPayment()) return@LaunchedEffect
            delay(3000)
        }
        msg = "Abhi plan nahi mila. Paise kat gaye hon to 2-3 minute me apne aap chalu ho jayega. Neeche 'Check karo' dabao."
    }

    // one check whenever tick changes, unless the return page already started polling
    LaunchedEffect(tick) {
        // With tick at 0 on first composition nothing runs. The result is ignored and msg is not
        // updated.
        if (tick > 0 && !returned) checkPayment()
    }

    BackHandler { finish() }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🔒 Secure payment", Modifier.weight(1f), color = DevColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("✕ Band", Modifier.clickable { finish() }.padding(8.dp), color = DevColors.cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        if (msg.isNotBlank()) {
            Text(msg, Modifier.padding(horizontal = 14.dp, vertical = 4.dp), color = DevColors.cyan, fontSize = 13.sp)
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    WebView(c).apply {
                        // Scripts, DOM storage and cookies, including third-party cookies for this
                        // WebView, are enabled. Mixed content compatibility mode lets an https
                        // page load some http resources as the platform decides.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        settings.setSupportMultipleWindows(false)
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        CookieManager.getInstance().setAcceptCookie(true)
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        // Custom-scheme links (UPI apps, intent://) are handed to the system;
                        // web navigation stays inside the WebView.
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                                val u = req.url.toString()
                                val sc = (req.url.scheme ?: "").lowercase()
                                // let real web/data/blob navigation load inside the WebView
                                if (sc == "http" || sc == "https" || sc == "blob" || sc == "data"
                                    || sc == "about" || sc == "file" || sc == "javascript") return false
                                try {
                                    val intent = if (sc == "intent")
                                        Intent.parseUri(u, Intent.URI_INTENT_SCHEME)
                                    else Intent(Intent.ACTION_VIEW, Uri.parse(u))
                                    // BROWSABLE plus a null component and selector make the system
                                    // resolve the intent only among activities that accept
                                    // browsable links, not a component named inside the URI.
                                    // NEW_TASK is added because c is the factory's context.
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    intent.component = null; intent.selector = null
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    c.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    // No handler: use the intent's browser fallback URL if it is http(s), else tell the user.
                                    val fb = try { if (sc == "intent") Intent.parseUri(u, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url") else null } catch (_: Exception) { null }
                                    if (fb != null && fb.startsWith("http")) {
                                        v.loadUrl(fb)
                                    } else {
                                        Toast.makeText(c, "Ye payment app phone me nahi mili. Dusra UPI app ya card / net banking chuno.", Toast.LENGTH_LONG).show()
                                    }
                                } catch (e: Exception) {
                                    Toast.makeText(c, "Payment app nahi khul paayi", Toast.LENGTH_SHORT).show()
                                }
                                // Every non-web URL is treated as handled, whether the launch
                                // succeeded, fell back or failed, so the WebView never tries to
                                // load it itself.
                                return true
                            }
                            override fun onPageFinished(v: WebView, url: String?) {
                                // This is a substring match on the whole URL, query included.
                                // Repeated matches leave returned unchanged, so polling does not
                                // restart.
                                if (url != null && url.contains("spay-return")) {
                                    returned = true
                                }
                            }
                        }
                        // The factory runs once per AndroidView, so later changes to PayFlow.url
                        // do not reload the page.
                        loadUrl(PayFlow.url)
                        wv = this
                    }
                }
            )
        }
        Row(Modifier.fillMaxWidth().padding(10.dp)) {
            // Manual retry that calls checkNow; it stays available while automatic polling is
            // running.
            Text(
                "🔄  Maine payment kar diya — check karo",
                Modifier.weight(1f).glass(RoundedCornerShape(50), 0.9f)
                    .clickable { checkNow() }
                    .padding(vertical = 12.dp),
                color = DevColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
