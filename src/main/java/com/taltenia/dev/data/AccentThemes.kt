/*
 * Keeps a fixed catalogue of six accent palettes and resolves a stored id back to one of them, so
 * a lookup never fails and always returns a palette.
 */
package com.taltenia.dev.data

import androidx.compose.ui.graphics.Color

object AccentThemes {
    /**
     * Order matters because find falls back to index 0. Matching uses the id, not the name. So
     * find("mono") returns Moonlight, while find("Moonlight") returns Aurora.
     */
    val all = listOf(
        AccentTheme("aurora", "Aurora",
            Color(0xFF8B5CF6), Color(0xFF22D3EE), Color(0xFFF472B6)),
        AccentTheme("sunset", "Sunset",
            Color(0xFFFB923C), Color(0xFFF43F5E), Color(0xFFFACC15)),
        AccentTheme("emerald", "Emerald",
            Color(0xFF10B981), Color(0xFF2DD4BF), Color(0xFFA3E635)),
        AccentTheme("ocean", "Ocean",
            Color(0xFF3B82F6), Color(0xFF06B6D4), Color(0xFF818CF8)),
        AccentTheme("rose", "Rose",
            Color(0xFFEC4899), Color(0xFFF59E0B), Color(0xFFA78BFA)),
        AccentTheme("mono", "Moonlight",
            Color(0xFFCBD5E1), Color(0xFF94A3B8), Color(0xFFE2E8F0))
    )

    // Falls back to the first accent when the id is unknown
    fun find(id: String): AccentTheme = all.firstOrNull { it.id == id } ?: all[0]
}
