/*
 * Calls AuthClient.login with the id and password and reports only failures through say.
 */
package com.taltenia.dev.ui

import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore

internal suspend fun loginUser(
    store: DevStore,
    id: androidx.compose.runtime.MutableState<String>,
    pass: androidx.compose.runtime.MutableState<String>,
    good: androidx.compose.runtime.MutableState<Boolean>,
    msg: androidx.compose.runtime.MutableState<String>,
) {
    val r = AuthClient.login(store, id.value, pass.value)
    // Success writes nothing to good or msg here, so any earlier message stays as it was.
    if (!r.ok)
        say(good, msg, false, r.msg)
}
