/*
 * Repeats the forgot request for the current email without changing the mode.
 */
package com.taltenia.dev.ui

import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore

// OTP dobara bhejna (same email pe).
internal suspend fun resendOtp(
    store: DevStore,
    email: androidx.compose.runtime.MutableState<String>,
    good: androidx.compose.runtime.MutableState<Boolean>,
    msg: androidx.compose.runtime.MutableState<String>,
) {
    val r = AuthClient.forgot(store, email.value)
    // Success gets a fixed text, while failure passes AuthClient's msg.
    say(good, msg, r.ok, if (r.ok) "Naya OTP bhej diya" else r.msg)
}
