package com.taltenia.dev.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.MutableState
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
import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore
import com.taltenia.dev.voice.VState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One screen handles every auth state (Login / Signup / Forgot→OTP→Reset).

/*
 * Names the four auth modes; the helpers below pass Reset or Login to go.
 */
internal enum class AuthMode { Login, Signup, Forgot, Reset }

@Composable
fun AuthScreen(core: DevCore, onPlans: () -> Unit = {}) {
    val store = core.store
    val scope = rememberCoroutineScope()

    val mode = remember { mutableStateOf(AuthMode.Login) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val login = remember { mutableStateOf("") }     // email OR 10-digit phone
    val pass = remember { mutableStateOf("") }
    val pass2 = remember { mutableStateOf("") }
    val otp = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }   // password visibility
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val good = remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(store.authServer.value.contains("YOURDOMAIN")) }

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
                when (mode.value) {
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
                AuthCol(scope, store, mode, login, show, pass, busy, good, msg, name, email, phone, pass2, otp)
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                if (mode.value == AuthMode.Login) {
                    Text("Naya account (plan chuno)", color = DevColors.cyan, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { onPlans() })
                    Text("Password bhool gaye?", color = DevColors.cyan, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { go(mode, msg, pass, pass2, otp, AuthMode.Forgot) })
                } else {
                    Text("← Login par wapas", color = DevColors.cyan, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { go(mode, msg, pass, pass2, otp, AuthMode.Login) })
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
private fun authField(show: MutableState<Boolean>, v: String, label: String, kb: KeyboardType = KeyboardType.Text,
                  isPassword: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = v, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) },
        visualTransformation = if (isPassword && !show.value) PasswordVisualTransformation() else
            VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword && show.value) KeyboardType.Text else kb),
        singleLine = true, shape = RoundedCornerShape(16.dp), colors = devFieldColors(),
    )
    Spacer(Modifier.height(10.dp))
}

/** Sets the status line: [ok] picks its colour and [m] its text, always together. */
private fun sayAuth(good: MutableState<Boolean>, msg: MutableState<String>, ok: Boolean, m: String) {
    good.value = ok; msg.value = m
}

/** Switches the form to [m] and clears the message, both passwords and the OTP. */
private fun go(mode: MutableState<AuthMode>, msg: MutableState<String>, pass: MutableState<String>,
               pass2: MutableState<String>, otp: MutableState<String>, m: AuthMode) {
    mode.value = m; msg.value = ""; pass.value = ""; pass2.value = ""; otp.value = ""
}

/** Runs one auth call at a time: a tap while [busy] is ignored, and busy is cleared however it ends. */
private fun runAuth(scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<String>,
                    block: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true; msg.value = ""
    scope.launch { try { block() } finally { busy.value = false } }
}

/*
 * Renders the body of an authentication screen as one of four forms (login, signup, forgot
 * password and password reset), chosen by the shared mode state. Every field value, the busy flag
 * and the status message live in MutableState objects owned by the caller, so text typed in one
 * form is still there after switching. Email is shared by signup, forgot and reset, and the two
 * password states by login, signup and reset. Buttons run the AuthClient helpers below through runAuth, and a
 * successful OTP request moves the form to Reset while a successful reset returns it to Login.
 */
/**
 * Draws the form for the current mode, then the password toggle and the status line; callers must
 * pass every state, even ones the current mode does not read, because the other modes reuse them.
 */
@Composable
private fun ColumnScope.AuthCol(
    scope: CoroutineScope,
    store: DevStore,
    mode: MutableState<AuthMode>,
    id: MutableState<String>,
    show: MutableState<Boolean>,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
    good: MutableState<Boolean>,
    msg: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    pass2: MutableState<String>,
    otp: MutableState<String>,
) {
    // Button handlers assign mode.value, and reading it here makes the next recomposition replace
    // the whole form.
    when (mode.value) {
        AuthMode.Login -> {
            authField(
                show,
                id.value,
                "Email ya mobile number",
                KeyboardType.Email
            ) {
                id.value = it
            }
            authField(
                show,
                pass.value,
                "Password",
                KeyboardType.Password,
                isPassword = true
            ) {
                pass.value = it
            }
            PrimaryButton(
                if (busy.value) "Ruko…" else "Login",
                enabled = !busy.value
            ) {
                // The identifier is trimmed but the password is sent exactly as typed, so leading
                // or trailing spaces stay part of it.
                runAuth(scope, busy, msg) {
                    loginUser(store, id, pass, good, msg)
                }
            }
        }

        AuthMode.Signup -> {
            authField(show, name.value, "Naam") {
                name.value = it
            }
            authField(show, email.value, "Email", KeyboardType.Email) {
                email.value = it
            }
            authField(show, phone.value, "Mobile number (10 digit)",
                KeyboardType.Phone) {
                phone.value = it
            }
            authField(
                show,
                pass.value,
                "Password (6+ akshar)",
                KeyboardType.Password,
                isPassword = true
            ) {
                pass.value = it
            }
            authField(
                show,
                pass2.value,
                "Password dobara",
                KeyboardType.Password,
                isPassword = true
            ) {
                pass2.value = it
            }
            PrimaryButton(
                if (busy.value) "Ruko…" else "Account banao",
                enabled = !busy.value
            ) {
                // A mismatched confirmation is caught locally before runAuth, so no store call is
                // made and busy is never passed on.
                if (pass.value != pass2.value) {
                    sayAuth(good, msg, false, "Dono password same nahi hain")
                } else {
                    runAuth(scope, busy, msg) {
                        signupUser(store, name, email, phone, pass, good, msg)
                    }
                }
            }
        }

        AuthMode.Forgot -> {
            Text(
                "Apna registered email likho, usi par 6 digit OTP aayega.",
                color = DevColors.muted, fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))
            authField(show, email.value, "Email", KeyboardType.Email) {
                email.value = it
            }
            PrimaryButton(
                if (busy.value) "Bhej raha hu…" else "OTP bhejo",
                enabled = !busy.value
            ) {
                runAuth(scope, busy, msg) {
                    // Passwords and OTP are cleared before switching to Reset so text left over
                    // from login or signup does not fill the new-password fields; email is kept
                    // so the reset form already holds the address.
                    forgotAndGoReset(store, email, mode, msg, pass, pass2, otp, good)
                }
            }
        }

        AuthMode.Reset -> {
            authField(show, email.value, "Email", KeyboardType.Email) {
                email.value = it
            }
            // Input is reduced to digits and cut to six, e.g. pasting "12a34567" stores "123456".
            authField(
                show, otp.value, "6 digit OTP",
                KeyboardType.NumberPassword
            ) { otp.value = it.filter(Char::isDigit).take(6) }
            authField(
                show, pass.value, "Naya password (6+ akshar)",
                KeyboardType.Password, isPassword = true
            ) {
                pass.value = it
            }
            authField(
                show, pass2.value, "Naya password dobara",
                KeyboardType.Password, isPassword = true
            ) {
                pass2.value = it
            }
            PrimaryButton(
                if (busy.value) "Ruko…" else "Password badlo",
                enabled = !busy.value
            ) {
                if (pass.value != pass2.value) {
                    sayAuth(good, msg, false, "Dono password same nahi hain")
                } else {
                    runAuth(scope, busy, msg) {
                        resetPassword(store, email, otp, pass, mode, msg, pass2, id, good)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "OTP dobara bhejo",
                color = DevColors.cyan, fontSize = 13.sp,
                modifier = Modifier.clickable {
                    // Resending asks for a new OTP for the current email without clearing fields
                    // or changing mode.
                    runAuth(scope, busy, msg) {
                        resendOtp(store, email, good, msg)
                    }
                }
            )
        }
    }

    // Password dikhao/chupao toggle — sirf jahan passwords hain
    if (mode.value == AuthMode.Login ||
        mode.value == AuthMode.Signup || mode.value == AuthMode.Reset
    ) {
        Spacer(Modifier.height(8.dp))
        // Tapping flips show, the same state handed to every authField call above.
        Text(
            if (show.value) "🙈 Password chhupao" else "👁 Password dikhao",
            color = DevColors.muted, fontSize = 12.sp,
            modifier = Modifier.clickable { show.value = !show.value }
        )
    }

    // A blank msg hides the line; otherwise good picks the colour, so msg and good must be set
    // together or the text shows in the previous outcome's colour.
    if (msg.value.isNotBlank()) {
        Spacer(Modifier.height(10.dp))
        Text(
            msg.value,
            color = if (good.value) DevColors.good else DevColors.bad,
            fontSize = 13.sp
        )
    }
}

/*
 * Calls AuthClient.login with the id and password and reports only failures through sayAuth.
 */
internal suspend fun loginUser(
    store: DevStore,
    id: androidx.compose.runtime.MutableState<String>,
    pass: androidx.compose.runtime.MutableState<String>,
    good: androidx.compose.runtime.MutableState<Boolean>,
    msg: androidx.compose.runtime.MutableState<String>,
) {
    val r = AuthClient.login(store, id.value.trim(), pass.value)
    // Success writes nothing to good or msg here, so any earlier message stays as it was.
    if (!r.ok)
        sayAuth(good, msg, false, r.msg)
}

/*
 * Registers a user by passing the name, email, phone and password to AuthClient.signup; only a
 * failed result is reported, with its msg.
 */
internal suspend fun signupUser(
    store: DevStore,
    name: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    phone: androidx.compose.runtime.MutableState<String>,
    pass: androidx.compose.runtime.MutableState<String>,
    good: androidx.compose.runtime.MutableState<Boolean>,
    msg: androidx.compose.runtime.MutableState<String>,
) {
    val r = AuthClient.signup(store, name.value.trim(), email.value.trim(), phone.value.trim(), pass.value)
    // Unlike the forgot and reset helpers, this sets no success text, so good and msg keep their
    // earlier values.
    if (!r.ok)
        sayAuth(good, msg, false, r.msg)
}

/*
 * Asks AuthClient.forgot to send a password-reset OTP to the entered email. On success it switches
 * the form to Reset mode, and on failure it reports the client's message.
 */
internal suspend fun forgotAndGoReset(
    store: DevStore,
    email: androidx.compose.runtime.MutableState<String>,
    mode: androidx.compose.runtime.MutableState<AuthMode>,
    msg: androidx.compose.runtime.MutableState<String>,
    pass: androidx.compose.runtime.MutableState<String>,
    pass2: androidx.compose.runtime.MutableState<String>,
    otp: androidx.compose.runtime.MutableState<String>,
    good: androidx.compose.runtime.MutableState<Boolean>,
) {
    val r = AuthClient.forgot(store, email.value.trim())
    if (r.ok) {
        go(mode, msg, pass, pass2, otp, AuthMode.Reset)
        // sayAuth runs after go, so this success text is the last thing written to msg and good gets
        // true.
        sayAuth(good, msg, true, "OTP bhej diya. Mail check karo (spam folder bhi).")
    } else
        sayAuth(good, msg, false, r.msg)
}

/*
 * Sends the email, OTP and new password to AuthClient.reset. On success it returns the form to
 * Login mode with the email prefilled as the id; otherwise it passes the client's message to sayAuth.
 */
internal suspend fun resetPassword(
    store: DevStore,
    email: androidx.compose.runtime.MutableState<String>,
    otp: androidx.compose.runtime.MutableState<String>,
    pass: androidx.compose.runtime.MutableState<String>,
    mode: androidx.compose.runtime.MutableState<AuthMode>,
    msg: androidx.compose.runtime.MutableState<String>,
    pass2: androidx.compose.runtime.MutableState<String>,
    id: androidx.compose.runtime.MutableState<String>,
    good: androidx.compose.runtime.MutableState<Boolean>,
) {
    val r = AuthClient.reset(store, email.value.trim(), otp.value.trim(), pass.value)
    if (r.ok) {
        go(mode, msg, pass, pass2, otp, AuthMode.Login)
        // Copying the email into id means Login mode opens with the account that was just reset.
        id.value = email.value.trim()
        // On success the reply's own msg is used rather than a fixed text.
        sayAuth(good, msg, true, r.msg)
    } else
        sayAuth(good, msg, false, r.msg)
}

/*
 * Repeats the forgot request for the current email without changing the mode.
 */
// OTP dobara bhejna (same email pe).
internal suspend fun resendOtp(
    store: DevStore,
    email: androidx.compose.runtime.MutableState<String>,
    good: androidx.compose.runtime.MutableState<Boolean>,
    msg: androidx.compose.runtime.MutableState<String>,
) {
    val r = AuthClient.forgot(store, email.value.trim())
    // Success gets a fixed text, while failure passes AuthClient's msg.
    sayAuth(good, msg, r.ok, if (r.ok) "Naya OTP bhej diya" else r.msg)
}
