package com.taltenia.dev.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltenia.dev.DevCore
import com.taltenia.dev.voice.VState
import kotlinx.coroutines.launch

// One screen handles every auth state (Login / Signup / Forgot→OTP→Reset).

private enum class AuthMode { Login, Signup, Forgot, Reset }

@Composable
fun AuthScreen(core: DevCore, onPlans: () -> Unit = {}) {
    val store = core.store
    val scope = rememberCoroutineScope()

    var mode by remember { mutableStateOf(AuthMode.Login) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }     // email OR 10-digit phone
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }   // password visibility
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var good by remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(store.authServer.value.contains("YOURDOMAIN")) }

    fun say(ok: Boolean, m: String) { good = ok; msg = m }
    fun go(m: AuthMode) { mode = m; msg = ""; pass = ""; pass2 = ""; otp = "" }

    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true; msg = ""
        scope.launch { try { block() } finally { busy = false } }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuroraBackdrop()
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(12.dp))
            Orb(VState.Idle, 0f, 150.dp)
            Text("SARTHI", color = DevColors.cyan, fontSize = 14.sp, fontWeight = FontWeight.Black,
                letterSpacing = 6.sp)
            Text(
                when (mode) {
                    AuthMode.Login -> "Login"; AuthMode.Signup -> "Naya account"
                    AuthMode.Forgot -> "Password bhool gaye?"; AuthMode.Reset -> "Naya password"
                },
                color = DevColors.text, fontSize = 30.sp, fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(16.dp))

            // New users pick a plan before registering.
            Text("💎 Naya user? Pehle plan chuno, phir register karo  →",
                color = DevColors.cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable { onPlans() }.padding(8.dp))
            Spacer(Modifier.height(14.dp))

            GlassCard {
                when (mode) {
                    AuthMode.Login -> {
                        field(show, login, "Email ya 10-digit mobile",
                            KeyboardType.Email) { login = it.trim() }
                        field(show, pass, "Password", secret = true) { pass = it }
                        if (msg.isNotEmpty()) Msg(msg, good)
                        PrimaryButton("Login", busy) {
                            run {
                                val r = DevAuth.login(store, login, pass)
                                if (r.ok) { pass = ""; say(true, r.message) }
                                else say(false, r.message)
                            }
                        }
                    }
                    AuthMode.Signup -> {
                        field(show, name, "Apna naam") { name = it }
                        field(show, email, "Email ID (login ke liye)",
                            KeyboardType.Email) { email = it.trim() }
                        field(show, phone, "Mobile number (10 digit)",
                            KeyboardType.Phone) { phone = it.filter(Char::isDigit).take(10) }
                        field(show, pass, "Password (kam se kam 6 alag letters)",
                            secret = true) { pass = it }
                        field(show, pass2, "Password dobara likho", secret = true) { pass2 = it }
                        if (msg.isNotEmpty()) Msg(msg, good)
                        PrimaryButton("Free account banao", busy) {
                            run {
                                val r = DevAuth.signup(
                                    store, name.trim(), email.trim(),
                                    phone.filter(Char::isDigit), pass, pass2,
                                )
                                if (r.ok) {
                                    name = ""; email = ""; phone = ""; pass = ""; pass2 = ""
                                    say(true, r.message)
                                } else say(false, r.message)
                            }
                        }
                    }
                    AuthMode.Forgot -> {
                        Text("Email ya mobile do. 6 ghante me real OTP (ya testing me " +
                            "turant OTP) bhejenge.", color = DevColors.muted, fontSize = 12.sp)
                        field(show, login, "Email ya 10-digit mobile",
                            KeyboardType.Email) { login = it.trim() }
                        if (msg.isNotEmpty()) Msg(msg, good)
                        PrimaryButton("OTP do", busy) {
                            run {
                                val r = DevAuth.forgotPassword(store, login)
                                if (r.ok) { otp = r.message.filter(Char::isDigit); go(AuthMode.Reset); say(true, r.message) }
                                else say(false, r.message)
                            }
                        }
                    }
                    AuthMode.Reset -> {
                        Text("OTP apne email/mobile me bheja gaya (abhi ke liye ${otp.ifEmpty { "—" }} " +
                            "par bhi).", color = DevColors.muted, fontSize = 12.sp)
                        field(show, otp, "OTP") { otp = it }
                        field(show, pass, "Naya password (kam se kam 6 alag letters)",
                            secret = true) { pass = it }
                        field(show, pass2, "Password dobara likho", secret = true) { pass2 = it }
                        if (msg.isNotEmpty()) Msg(msg, good)
                        PrimaryButton("Password badlo", busy) {
                            run {
                                val r = DevAuth.resetPassword(store, login, otp, pass, pass2)
                                if (r.ok) { pass = ""; pass2 = ""; go(AuthMode.Login); say(true, r.message) }
                                else say(false, r.message)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                if (mode == AuthMode.Login) {
                    Text("Naya account (plan chuno)", color = DevColors.cyan, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { onPlans() })
                    Text("Password bhool gaye?", color = DevColors.cyan, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { go(AuthMode.Forgot) })
                } else {
                    Text("← Login par wapas", color = DevColors.cyan, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { go(AuthMode.Login) })
                }
            }

            // Server URL — collapsed by default; shown if still the placeholder.
            Spacer(Modifier.height(14.dp))
            Text(if (showServer) "⚙ Server chhupao" else "⚙ Server",
                color = DevColors.muted, fontSize = 12.sp,
                modifier = Modifier.clickable { showServer = !showServer })
            if (showServer) {
                Spacer(Modifier.height(8.dp))
                var url by remember { mutableStateOf(store.authServer.value) }
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it; store.authServer.update(it.trim()) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Auth server URL") },
                    singleLine = true, shape = RoundedCornerShape(16.dp), colors = devFieldColors(),
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun field(show: Boolean, v: String, label: String, kb: KeyboardType = KeyboardType.Text,
                  secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = v, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) },
        visualTransformation = if (secret && !show) PasswordVisualTransformation() else
            VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret && show) KeyboardType.Text else kb),
        singleLine = true, shape = RoundedCornerShape(16.dp), colors = devFieldColors(),
    )
    Spacer(Modifier.height(10.dp))
}
