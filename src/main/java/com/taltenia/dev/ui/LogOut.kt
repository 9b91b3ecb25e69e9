package com.taltenia.dev.ui

import com.taltenia.dev.data.AuthClient
import com.taltenia.dev.data.DevStore

// current session से logout
suspend fun logOut(store: DevStore) = AuthClient.logout(store)
