/*
 * Holds the fixed catalogue of seven response styles in display order and resolves a stored id or
 * display name to one of them. Lookups never fail, because anything unmatched falls back to the
 * entry at index 1, "balanced". Reordering the list therefore changes that default.
 */
package com.taltenia.dev.data

object ResponseStyles {
    val all = listOf(
        ResponseStyle("concise", "⚡", "Concise",
            "Chhota aur seedha jawab",
            "Keep answers very short and to the point.", 2),
        ResponseStyle("balanced", "⚖️", "Balanced",
            "Na zyada chhota, na zyada lamba",
            "Give balanced answers: complete but not long.", 3),
        ResponseStyle("detailed", "📚", "Detailed",
            "Poori detail ke saath",
            "Give detailed, well structured answers with context and examples.", 6),
        ResponseStyle("steps", "🪜", "Step by step",
            "Har cheez steps me",
            "Explain in clear numbered steps.", 5),
        ResponseStyle("simple", "🧒", "Simple (ELI5)",
            "Bilkul aasaan bhasha me",
            "Explain like the user is 10 years old: simple words, tiny examples.", 3),
        ResponseStyle("bullets", "🔹", "Bullet points",
            "Points me jawab",
            "Answer in short bullet points.", 4),
        ResponseStyle("story", "📖", "Storyteller",
            "Kahani ki tarah samjhaye",
            "Explain things as a short engaging story or analogy.", 6),
    )

    /** Look up a style by id or name ("Short" maps to concise); falls back to balanced. */
    fun find(idOrName: String): ResponseStyle {
        // The alias is matched ignoring case, so "short" or "SHORT" both become "concise".
        val key = if (idOrName.equals("Short", true)) "concise" else idOrName
        // Both id and display name are compared ignoring case, e.g. "bullet points" finds bullets;
        // unknown or empty input returns all[1].
        return all.firstOrNull { it.id.equals(key, true) || it.name.equals(key, true) } ?: all[1]
    }
}
