/*
 * Defines a fixed set of nineteen app themes and a lookup that turns a stored id into one of them,
 * never null. Each entry is built with positional arguments in AppTheme's order: id, emoji, name,
 * desc, the light flag, then bg, surface, card, text and muted, then the accents a1, a2 and a3.
 * Only layout is passed by name. Callers get a theme from find and read its colors and layout from
 * there.
 */
package com.taltenia.dev.data

import androidx.compose.ui.graphics.Color

/**
 * find compares ids, and the first match wins, so ids must stay unique. A duplicate id placed
 * later in the list could never be returned. Renaming an id makes any saved value that holds the
 * old id resolve to the fallback theme.
 */
object AppThemes {
    /**
     * Position 0 is the fallback for unknown ids, so reordering entries changes what an
     * unrecognised id shows. Today find("unknown") yields the neural theme with layout "neural",
     * not a classic one. Only the neural and grid entries set layout; every other entry keeps the
     * default "classic". Four entries pass light = true: white, light, sky and pearl. Each of
     * these pairs a near-white bg with a dark text color, while the dark entries do the reverse.
     * Keep bg and text contrasting when adding a theme.
     */
    val all = listOf(
        AppTheme("neural", "💠", "Ziya Neural", "Kaala + neon cyan / magenta", false,
            Color(0xFF03030A), Color(0xFF0A0916), Color(0xFF120F26),
            Color(0xFFF2F0FF), Color(0xFF9D9AC4),
            Color(0xFFB44DFF), Color(0xFF19E6F2), Color(0xFFFF3DA0),
            layout = "neural"),
        AppTheme("grid", "🧬", "Ziya Cyber Grid", "Status cards + AI core unit, neon indigo", false,
            Color(0xFF05021C), Color(0xFF0C0630), Color(0xFF140A44),
            Color(0xFFF3EEFF), Color(0xFFA79FD8),
            Color(0xFF9B30FF), Color(0xFF22E6FF), Color(0xFFFF2BD6),
            layout = "grid"),

        AppTheme("midnight", "🌌", "Midnight", "Default dark aurora", false,
            Color(0xFF05050D), Color(0xFF0E0C1F), Color(0xFF15122B),
            Color(0xFFF4F1FF), Color(0xFFA7A0C6),
            Color(0xFF8B5CF6), Color(0xFF22D3EE), Color(0xFFF472B6)),
        AppTheme("cyber", "🕶️", "Cyber", "Hacker green, neon", false,
            Color(0xFF030806), Color(0xFF07120D), Color(0xFF0B1A13),
            Color(0xFFD7FFE6), Color(0xFF6FAF8A),
            Color(0xFF22FF88), Color(0xFF00E5FF), Color(0xFFFFB300)),
        AppTheme("amoled", "📱", "Phone Black", "Pure black, battery friendly", false,
            Color(0xFF000000), Color(0xFF0A0A0A), Color(0xFF141414),
            Color(0xFFF2F2F2), Color(0xFF9A9A9A),
            Color(0xFF4DA3FF), Color(0xFF7C83FF), Color(0xFFFF6B9A)),
        AppTheme("blue", "🔵", "Deep Blue", "Gehra neela", false,
            Color(0xFF040B1E), Color(0xFF0A1633), Color(0xFF0F1F47),
            Color(0xFFEAF2FF), Color(0xFF8FA6D6),
            Color(0xFF3B82F6), Color(0xFF22D3EE), Color(0xFF818CF8)),

        // Light themes
        AppTheme("white", "⚪", "Pure White", "Saaf safed", true,
            Color(0xFFFFFFFF), Color(0xFFF5F5FA), Color(0xFFECECF6),
            Color(0xFF14121F), Color(0xFF6B6880),
            Color(0xFF6D4AFF), Color(0xFF0EA5E9), Color(0xFFEC4899)),
        AppTheme("light", "🌤️", "Soft Light", "Halka lavender light", true,
            Color(0xFFEEF0FF), Color(0xFFFFFFFF), Color(0xFFE2E7FB),
            Color(0xFF1B2140), Color(0xFF5C6590),
            Color(0xFF4F46E5), Color(0xFF0891B2), Color(0xFFDB2777)),
        AppTheme("sky", "🩵", "Sky Light", "Halka aasmani", true,
            Color(0xFFEAF6FF), Color(0xFFFFFFFF), Color(0xFFD9ECFB),
            Color(0xFF0B2540), Color(0xFF4F7396),
            Color(0xFF0284C7), Color(0xFF06B6D4), Color(0xFF6366F1)),

        AppTheme("chronos", "⚙️", "Chronos", "Steampunk navy + sona", false,
            Color(0xFF0B1230), Color(0xFF111B45), Color(0xFF182459),
            Color(0xFFF6E7C1), Color(0xFFC0A877),
            Color(0xFFD4A24C), Color(0xFF3FB8AF), Color(0xFFC8714A)),

        AppTheme("clay", "🏺", "Aether Clay", "Mitti jaisa coral + navy", false,
            Color(0xFF101A3A), Color(0xFF16224A), Color(0xFF1D2B5A),
            Color(0xFFF3E3C3), Color(0xFFC9B58F),
            Color(0xFFE07B54), Color(0xFFE0B45C), Color(0xFF7FA6FF)),

        AppTheme("weave", "🧶", "Weave", "Bunai wali tribal rangat", false,
            Color(0xFF0A1024), Color(0xFF111A38), Color(0xFF18244C),
            Color(0xFFF5E6CC), Color(0xFFBBA784),
            Color(0xFFE08A3C), Color(0xFF2AA7A0), Color(0xFFC9A15B)),

        AppTheme("bio", "🌿", "BioCore", "Gehra hara, jeevit", false,
            Color(0xFF04120F), Color(0xFF082019), Color(0xFF0D2B22),
            Color(0xFFDFFBEF), Color(0xFF7FB9A3),
            Color(0xFF34D399), Color(0xFF22D3EE), Color(0xFFA3E635)),

        AppTheme("nova", "🪐", "Neon Galaxy", "Gehra neon jamuni, galaxy jaisa", false,
            Color(0xFF04021A), Color(0xFF0B0830), Color(0xFF140E45),
            Color(0xFFF1EEFF), Color(0xFFA9A3DB),
            Color(0xFF7B5CFF), Color(0xFF2BD4FF), Color(0xFFFF4FD8)),

        AppTheme("crimson", "🔴", "Crimson Void", "Kaala aur laal", false,
            Color(0xFF080203), Color(0xFF14070A), Color(0xFF220C10),
            Color(0xFFFFEDEE), Color(0xFFC79598),
            Color(0xFFFF2D3D), Color(0xFFFF8A8A), Color(0xFFFFFFFF)),

        AppTheme("gold", "🏆", "Luxe Gold", "Kaala aur sunehra", false,
            Color(0xFF0A0804), Color(0xFF16110A), Color(0xFF241A0E),
            Color(0xFFF8EBCB), Color(0xFFC4AE80),
            Color(0xFFF5B63A), Color(0xFFFFDD8A), Color(0xFFC77D12)),

        AppTheme("pearl", "🫧", "Pearl", "Halka moti jaisa rangeen", true,
            Color(0xFFF3F3FA), Color(0xFFFFFFFF), Color(0xFFE7E9FA),
            Color(0xFF14183A), Color(0xFF5E6490),
            Color(0xFF6E7BFF), Color(0xFFFF7AB8), Color(0xFF2FB8F5)),

        AppTheme("jungle", "🌺", "Jungle Hologram", "Neela-hara jungle, sunehre phool", false,
            Color(0xFF03161A), Color(0xFF082329), Color(0xFF0D3037),
            Color(0xFFE3FFF8), Color(0xFF86C2B6),
            Color(0xFF2EE6C8), Color(0xFFFF9A3C), Color(0xFFFF6FA0)),

        AppTheme("terminal", "🦊", "Fox Terminal", "Teal HUD + narangi", false,
            Color(0xFF011412), Color(0xFF05201C), Color(0xFF0A2E28),
            Color(0xFFD9FFF6), Color(0xFF6FB5A8),
            Color(0xFF17D3B5), Color(0xFFFF8A1F), Color(0xFF7CFFE0)),
    )

    // Falls back to the first theme when the id is unknown
    fun find(id: String): AppTheme = all.firstOrNull { it.id == id } ?: all[0]
}
