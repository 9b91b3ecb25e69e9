/*
 * Holds one float preference in Compose state, which is read once at construction. update sets the
 * state first and then writes asynchronously through apply.
 */
package com.taltenia.dev.data

import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

class FloatPref(private val sp: SharedPreferences, private val key: String, private val def: Float) {
    private val valueState = mutableStateOf(sp.getFloat(key, def))
    val value get() = valueState.value
    fun update(v: Float) { valueState.value = v; sp.edit().putFloat(key, v).apply() }
}
