/*
 * Registers a user by passing the name, email, phone and password to AuthClient.signup; only a
 * failed result is reported, with its msg.
 */
package com.taltenia.dev.ui

import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore

internal suspend fun signupUser(
    store: DevStore,
    name: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    phone: androidx.compose.runtime.MutableState<String>,
    pass: androidx.compose.runtime.MutableState<String>,
    good: androidx.compose.runtime.MutableState<Boolean>,
    msg: androidx.compose.runtime.MutableState<String>,
) {
    val r = AuthClient.signup(store, name.value, email.value, phone.value, pass.value)
    // Unlike the forgot and reset helpers, this sets no success text, so good and msg keep their
    // earlier values.
    if (!r.ok)
        say(good, msg, false, r.msg)
}
