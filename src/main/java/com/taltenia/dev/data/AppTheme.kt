/*
 * Describes a full app theme: picker labels, a light flag, five base colors, three accents and a
 * layout key.
 */
package com.taltenia.dev.data

import androidx.compose.ui.graphics.Color

data class AppTheme(
    val id: String,
    val emoji: String,
    val name: String,
    val desc: String,
    val light: Boolean,
    val bg: Color,
    val surface: Color,
    val card: Color,
    val text: Color,
    val muted: Color,
    val a1: Color,
    val a2: Color,
    val a3: Color,
    // "classic" | "neural" | "grid"
    val layout: String = "classic"
)
