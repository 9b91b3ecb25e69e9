/*
 * Maps display names to voice names, with eight per gender. Every voice value here also appears in
 * the same-gender list of GeminiVoices.
 */
package com.taltenia.dev.data

/** Indian naam wali awaazein, gender ke hisaab se alag lists. */
object IndianVoices {
    /**
     * The female flag is true in each entry, so it matches the list the entry sits in.
     */
    val female: List<IndianVoice> = listOf(
        IndianVoice("Priya", "Sulafat", "Garam aur pyaari", true),
        IndianVoice("Ananya", "Aoede", "Halki, taazgi bhari", true),
        IndianVoice("Kavya", "Leda", "Jawaan aur sweet", true),
        IndianVoice("Diya", "Achernar", "Narm aur shaant", true),
        IndianVoice("Meera", "Vindemiatrix", "Komal aur gentle", true),
        IndianVoice("Riya", "Zephyr", "Chamakdaar, energetic", true),
        IndianVoice("Ishita", "Despina", "Silky smooth", true),
        IndianVoice("Nisha", "Kore", "Saaf aur confident", true),
    )
    val male: List<IndianVoice> = listOf(
        IndianVoice("Arjun", "Algieba", "Mulayam, smooth", false),
        IndianVoice("Rohan", "Achird", "Dostana, friendly", false),
        IndianVoice("Aarav", "Puck", "Josheela, upbeat", false),
        IndianVoice("Vikram", "Charon", "Samajhdaar, informative", false),
        IndianVoice("Kabir", "Orus", "Majboot, firm", false),
        IndianVoice("Aditya", "Iapetus", "Saaf aur clear", false),
        IndianVoice("Rahul", "Umbriel", "Relaxed, easy-going", false),
        IndianVoice("Dev", "Sadaltager", "Jaankaar, knowledgeable", false),
    )
    /**
     * The parameter shadows the property, hence this.male; for false, the call falls through to
     * female.
     */
    fun forGender(male: Boolean): List<IndianVoice> = if (male) this.male else female
}
