/*
 * Asks AuthClient.forgot to send a password-reset OTP to the entered email. On success it switches
 * the form to Reset mode, and on failure it reports the client's message.
 */
package com.taltenia.dev.ui

import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore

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
    val r = AuthClient.forgot(store, email.value)
    if (r.ok) {
        go(mode, msg, pass, pass2, otp, AuthMode.Reset)
        // say runs after go, so this success text is the last thing written to msg and good gets
        // true.
        say(good, msg, true, "OTP bhej diya. Mail check karo (spam folder bhi).")
    } else
        say(good, msg, false, r.msg)
}
