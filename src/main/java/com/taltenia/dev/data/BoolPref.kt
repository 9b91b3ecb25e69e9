/*
 * Boolean preference mirrored in Compose state so readers recompose. update sets the state first,
 * then writes asynchronously through apply.
 */
package com.taltenia.dev.data

import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ---------- Bool Preference ----------
class BoolPref(private val sp: SharedPreferences, private val key: String, private val def: Boolean) {
    var value by mutableStateOf(sp.getBoolean(key, def))
        private set
    fun update(v: Boolean) { value = v; sp.edit().putBoolean(key, v).apply() }
}
