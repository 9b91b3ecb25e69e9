/*
 * Sends the email, OTP and new password to AuthClient.reset. On success it returns the form to
 * Login mode with the email prefilled as the id; otherwise it passes the client's message to say.
 */
package com.taltenia.dev.ui

import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore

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
    val r = AuthClient.reset(store, email.value, otp.value, pass.value)
    if (r.ok) {
        go(mode, msg, pass, pass2, otp, AuthMode.Login)
        // Copying the email into id means Login mode opens with the account that was just reset.
        id.value = email.value
        // On success the reply's own msg is used rather than a fixed text.
        say(good, msg, true, r.msg)
    } else
        say(good, msg, false, r.msg)
}
