/*
 * Holds the app's live colour palette and a few UI choices (orb style, chat layout) in one object
 * backed by Compose mutable state, so any composable reading a property recomposes when it
 * changes. The public vars are thin getters and setters over the private state holders. Derived
 * values such as violetDeep, ink and outline are computed on every read from the current state
 * rather than stored. applyApp and applyTheme write groups of these properties in one call. The
 * initial values give a dark palette with isLight false.
 */
package com.taltenia.dev.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.taltenia.dev.data.AccentTheme
import com.taltenia.dev.data.AppTheme

object DevColors {
    // Live palette — har value compose state hai, isliye badalte hi poori UI naya rang padhti hai.
    private val accentState = mutableStateOf(Color(0xFF8B5CF6))   // primary
    private val accent2State = mutableStateOf(Color(0xFF22D3EE))  // secondary
    private val accent3State = mutableStateOf(Color(0xFFF472B6))  // tertiary
    private val orbStyleState = mutableStateOf("robo")
    private val layoutState = mutableStateOf("classic") // chat layout
    private val bgState = mutableStateOf(Color(0xFF05050D))
    private val surfaceState = mutableStateOf(Color(0xFF0E0C1F))
    private val cardState = mutableStateOf(Color(0xFF15122B))
    private val textState = mutableStateOf(Color(0xFFF4F1FF))
    private val mutedState = mutableStateOf(Color(0xFFA7A0C6))
    private val isLightState = mutableStateOf(false)

    /**
     * These three status colours are plain values, not state, so theme changes never alter them.
     */
    val good = Color(0xFF4ADE80)   // positive / success
    val bad = Color(0xFFFF6B81)    // error / loss
    val warn = Color(0xFFFFC857)   // hint

    // Accent — कोई भी RGB काम करे; बदलते ही पूरी UI में फैल जाता है
    var accent: Color
        get() = accentState.value
        set(value) { accentState.value = value }
    var accent2: Color
        get() = accent2State.value
        set(value) { accent2State.value = value }
    var accent3: Color
        get() = accent3State.value
        set(value) { accent3State.value = value }

    // Orb style — chat/hero orb की shape/animation चुनने के लिए ("robo" default)
    var orbStyle: String
        get() = orbStyleState.value
        set(value) { orbStyleState.value = value }

    /**
     * Plain string defaulting to classic; nothing here limits it to known layout names.
     */
    var layout: String
        get() = layoutState.value
        set(value) { layoutState.value = value }

    // alias — ये भी live accent ही पढ़ते हैं
    val violet: Color get() = accent
    val cyan: Color get() = accent2
    val pink: Color get() = accent3
    /**
     * Computed on each read, so it follows accent; the lerp at 0.55 lands just over halfway from
     * accent to black.
     */
    val violetDeep: Color get() = lerp(accent, Color.Black, 0.55f)

    var bg: Color
        get() = bgState.value
        set(value) { bgState.value = value }

    var surface: Color
        get() = surfaceState.value
        set(value) { surfaceState.value = value }

    var card: Color
        get() = cardState.value
        set(value) { cardState.value = value }

    var text: Color
        get() = textState.value
        set(value) { textState.value = value }

    var muted: Color
        get() = mutedState.value
        set(value) { mutedState.value = value }

    var isLight: Boolean
        get() = isLightState.value
        set(value) { isLightState.value = value }

    /**
     * Recomputed from isLight on each read: dark ink on light themes, white otherwise.
     */
    val ink: Color get() = if (isLight) Color(0xFF1B1B3A) else Color.White

    /**
     * Always the current ink at 18% alpha, so borders flip with the theme too.
     */
    val outline: Color get() = ink.copy(alpha = 0.18f)

    // Poori app theme (base palette, layout aur accents) ek saath apply karo.
    fun applyApp(t: AppTheme) { bg = t.bg; surface = t.surface; card = t.card; text = t.text; muted = t.muted; isLight = t.light; layout = t.layout; accent = t.a1; accent2 = t.a2; accent3 = t.a3 }
    /**
     * Changes only the three accents; the base palette, layout, orb style and isLight keep their
     * current values.
     */
    fun applyTheme(t: AccentTheme) { accent = t.a1; accent2 = t.a2; accent3 = t.a3 }
}
