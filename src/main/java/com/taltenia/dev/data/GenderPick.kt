package com.taltenia.dev.data

/**
 * Ek cheez ke liye do awaaz choices — gender ke hisaab se alag store hoti hain.
 * [male] decide karega kaun chahiye.
 */
class GenderPick(
    private val male: () -> Boolean,
    private val getMale: () -> String,
    private val getFemale: () -> String,
    private val setMale: (String) -> Unit,
    private val setFemale: (String) -> Unit
) {
    /** Abhi jo awaaz active hai (gender me wahi jo saved hai). */
    val value: String get() = if (male()) getMale() else getFemale()

    /** Sirf active gender wali awaaz update karo. */
    fun update(v: String) { if (male()) setMale(v) else setFemale(v) }
}
