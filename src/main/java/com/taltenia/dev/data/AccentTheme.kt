/*
 * Holds one named accent palette: an id plus three colors.
 */
package com.taltenia.dev.data

import androidx.compose.ui.graphics.Color

data class AccentTheme(
    val id: String,
    val name: String,
    val a1: Color,
    val a2: Color,
    val a3: Color
)
