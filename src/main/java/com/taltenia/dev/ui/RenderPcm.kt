package com.taltenia.dev.ui

import androidx.compose.runtime.MutableState
import com.taltenia.dev.DevCore

/** Script ko chunk-by-chunk voice-over me render karo. */
internal suspend fun renderPcm(core: DevCore, voice: String, script: MutableState<String>, prog: MutableState<String>): ByteArray =
    core.gemini.renderAll(script.value, voice) { i, n ->
        prog.value = "Awaaz ban rahi hai… $i/$n" }
