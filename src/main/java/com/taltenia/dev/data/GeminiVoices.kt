/*
 * Defines two fixed voice catalogues, split by gender, and builds each GVoice from a name, a trait
 * string and a boolean that is true in every female entry and false in every male one. Each trait
 * string pairs an English word with a Hinglish gloss, separated by a bullet. forGender picks one
 * whole list from a single boolean, so callers never filter by that flag themselves. Both
 * read-only lists are built once, when the object is first accessed.
 */
package com.taltenia.dev.data

/** Gemini ki awaazein, gender ke hisaab se alag lists. */
object GeminiVoices {
    /** Female awaazein. */
    val female: List<GVoice> = listOf(
        GVoice("Sulafat", "Warm • garam aur pyaari", true),
        GVoice("Aoede", "Breezy • halki aur taazgi bhari", true),
        GVoice("Leda", "Youthful • jawaan aur sweet", true),
        GVoice("Achernar", "Soft • narm aur shaant", true),
        GVoice("Vindemiatrix", "Gentle • komal", true),
        GVoice("Kore", "Firm • saaf aur confident", true),
        GVoice("Zephyr", "Bright • chamakdaar", true),
        GVoice("Callirrhoe", "Easy-going • relaxed", true),
        GVoice("Autonoe", "Bright • khili hui", true),
        GVoice("Despina", "Smooth • silky", true),
        GVoice("Erinome", "Clear • bilkul saaf", true),
        GVoice("Laomedeia", "Upbeat • josh bhari", true),
        GVoice("Gacrux", "Mature • sulajhi hui", true),
        GVoice("Pulcherrima", "Forward • khul ke", true),
    )

    /** Male awaazein. */
    val male: List<GVoice> = listOf(
        GVoice("Algieba", "Smooth • mulayam", false),
        GVoice("Achird", "Friendly • dostana", false),
        GVoice("Puck", "Upbeat • josheela", false),
        GVoice("Charon", "Informative • samajhdaar", false),
        GVoice("Orus", "Firm • majboot", false),
        GVoice("Iapetus", "Clear • saaf", false),
        GVoice("Umbriel", "Easy-going • relaxed", false),
        GVoice("Enceladus", "Breathy • dheemi saans jaisi", false),
        GVoice("Fenrir", "Excitable • josh me", false),
        GVoice("Algenib", "Gravelly • bhaari, khurdari", false),
        GVoice("Rasalgethi", "Informative • gyaani", false),
        GVoice("Alnilam", "Firm • dridh", false),
        GVoice("Schedar", "Even • santulit", false),
        GVoice("Zubenelgenubi", "Casual • befikar", false),
        GVoice("Sadachbia", "Lively • zinda-dil", false),
        GVoice("Sadaltager", "Knowledgeable • jaankaar", false),
    )

    /**
     * Returns the 16 male entries for true and the 14 female ones for false. this.male is required
     * because the parameter named male shadows the property.
     */
    fun forGender(male: Boolean): List<GVoice> = if (male) this.male else female
}
