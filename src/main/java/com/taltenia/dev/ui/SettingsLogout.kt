/*
 * Suspend function object that logs out by passing the shared DevCore store to AuthClient.logout.
 */
package com.taltenia.dev.ui

import com.taltenia.dev.DevCore
import com.taltenia.dev.data.AuthClient
import kotlinx.coroutines.CoroutineScope

class SettingsLogout(
    private val core: DevCore,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        AuthClient.logout(core.store)
    }
}
