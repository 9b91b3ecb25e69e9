/*
 * Renders the body of an authentication screen as one of four forms (login, signup, forgot
 * password and password reset), chosen by the shared mode state. Every field value, the busy flag
 * and the status message live in MutableState objects owned by the caller, so text typed in one
 * form is still there after switching. Email is shared by signup, forgot and reset, and the two
 * password states by login, signup and reset. Buttons run DevStore calls through runAuth, and a
 * successful OTP request moves the form to Reset while a successful reset returns it to Login.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taltenia.dev.data.DevStore

import kotlinx.coroutines.CoroutineScope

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
                    val result = store.logIn(id.value.trim(), pass.value)
                    // The success text is fixed here; on failure the store's error string is shown
                    // instead.
                    sayAuth(
                        good,
                        msg,
                        result.ok,
                        if (result.ok) "Login ho gaya" else result.error
                    )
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
                        val result = store.signUp(
                            name.value.trim(), email.value.trim(),
                            phone.value.trim(), pass.value
                        )
                        sayAuth(
                            good,
                            msg,
                            result.ok,
                            if (result.ok) "Account ban gaya" else result.error
                        )
                    }
                }
            }
        }

        AuthMode.Forgot -> {
            Text(
                "Apna registered email likho, usi par 6 digit OTP aayega.",
                color = DevColors.Muted, fontSize = 13.sp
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
                    val result = store.requestReset(email.value.trim())
                    // On success the result's error field carries the text shown to the user, so
                    // the message comes from the store either way.
                    if (result.ok) {
                        // Passwords and OTP are cleared before switching to Reset so text left
                        // over from login or signup does not fill the new-password fields; email
                        // is kept so the reset form already holds the address.
                        pass.value = ""
                        pass2.value = ""
                        otp.value = ""
                        good.value = true
                        msg.value = result.error
                        mode.value = AuthMode.Reset
                    } else {
                        sayAuth(good, msg, false, result.error)
                    }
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
                        // Trimming once into em means the same address goes to the store and, on
                        // success, into the login field.
                        val em = email.value.trim()
                        val result = store.resetPassword(em, otp.value.trim(), pass.value)
                        if (result.ok) {
                            pass.value = ""
                            pass2.value = ""
                            otp.value = ""
                            // Prefills the login identifier with the address just reset, so the
                            // user only has to type the new password.
                            id.value = em
                            good.value = true
                            msg.value = result.error
                            mode.value = AuthMode.Login
                        } else {
                            sayAuth(good, msg, false, result.error)
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "OTP dobara bhejo",
                color = DevColors.Cyan, fontSize = 13.sp,
                modifier = Modifier.clickable {
                    // Resending asks for a new OTP for the current email without clearing fields
                    // or changing mode, and passes the store's own ok flag and text for either
                    // outcome.
                    runAuth(scope, busy, msg) {
                        val request = store.requestReset(email.value.trim())
                        sayAuth(good, msg, request.ok, request.error)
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
            color = DevColors.Muted, fontSize = 12.sp,
            modifier = Modifier.clickable { show.value = !show.value }
        )
    }

    // A blank msg hides the line; otherwise good picks the colour, so msg and good must be set
    // together or the text shows in the previous outcome's colour.
    if (msg.value.isNotBlank()) {
        Spacer(Modifier.height(10.dp))
        Text(
            msg.value,
            color = if (good.value) DevColors.Good else DevColors.Bad,
            fontSize = 13.sp
        )
    }
}
