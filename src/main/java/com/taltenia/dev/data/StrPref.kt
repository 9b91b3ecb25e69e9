/*
 * Exposes one SharedPreferences string as observable Compose state. The stored value is read once
 * at construction, and a missing entry falls back to the default. Only update changes the value,
 * setting the state before persisting it.
 */
package com.taltenia.dev.data

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A String preference mirrored into Compose state. Writes commit synchronously
 * (`commit()`, not `apply()`).
 */
class StrPref(private val sp: SharedPreferences, private val key: String, private val def: String) {
    var value by mutableStateOf(sp.getString(key, def) ?: def)
        private set

    fun update(v: String) {
        value = v
        // commit blocks the calling thread until the preference is written.
        sp.edit().putString(key, v).commit()
    }
}
