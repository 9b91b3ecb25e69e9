/*
 * Wraps Compose MutableState holders for the settings screen in getter and setter functions, so
 * callers pass the state object instead of touching its value directly. The model-change handlers
 * send each edit both to on-screen state and to the store on core, and StatusPill turns text plus
 * a three-way result into a coloured Pill.
 */
package com.taltenia.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taltenia.dev.DevCore

/**
 * Each getter reads the passed state's value and each setter replaces it; writing the value is
 * what lets Compose recompose readers of that state.
 */
fun gemini(geminiState: MutableState<String>): String = geminiState.value

private fun setGemini(geminiState: MutableState<String>, value: String) {
    geminiState.value = value
}

fun groq(groqState: MutableState<String>): String = groqState.value

fun setGroq(groqState: MutableState<String>, value: String) {
    groqState.value = value
}

private fun gStatus(gStatusState: MutableState<String>): String = gStatusState.value

fun setGStatus(gStatusState: MutableState<String>, value: String) {
    gStatusState.value = value
}

fun qStatus(qStatusState: MutableState<String>): String = qStatusState.value

fun setQStatus(qStatusState: MutableState<String>, value: String) {
    qStatusState.value = value
}

private fun gOk(gOkState: MutableState<Boolean?>): Boolean? = gOkState.value

fun setGOk(gOkState: MutableState<Boolean?>, value: Boolean?) {
    gOkState.value = value
}

fun qOk(qOkState: MutableState<Boolean?>): Boolean? = qOkState.value

fun setQOk(qOkState: MutableState<Boolean?>, value: Boolean?) {
    qOkState.value = value
}

private fun editModels(editModelsState: MutableState<Boolean>): Boolean = editModelsState.value

private fun setEditModels(editModelsState: MutableState<Boolean>, value: Boolean) {
    editModelsState.value = value
}

private fun gm(gmState: MutableState<String>): String = gmState.value

private fun setGm(gmState: MutableState<String>, value: String) {
    gmState.value = value
}

private fun mm(mmState: MutableState<String>): String = mmState.value

private fun setMm(mmState: MutableState<String>, value: String) {
    mmState.value = value
}

/** Keeps the raw input and stores the trimmed Groq model name. */
private fun onGroqModelChange(core: DevCore, gmState: MutableState<String>, value: String) {
    // The field keeps exactly what was typed while the store gets a trimmed copy, so for input "
    // llama " the field still shows the spaces but groqModel receives "llama".
    setGm(gmState, value)
    core.store.groqModel.update(value.trim())
}

/** Keeps the raw input and stores the trimmed Gemini model name. */
private fun onGeminiModelChange(core: DevCore, mmState: MutableState<String>, value: String) {
    setMm(mmState, value)
    core.store.geminiModel.update(value.trim())
}

/** Status pill coloured by [ok]. Empty text renders nothing. */
@Composable
fun StatusPill(text: String, ok: Boolean?) {
    if (text.isEmpty()) return
    // The when covers true, false and null, so every Boolean? value gets a colour without an else
    // branch.
    val color = when (ok) {
        true -> DevColors.good
        false -> DevColors.bad
        null -> DevColors.muted
    }
    Pill(text, color)
}
