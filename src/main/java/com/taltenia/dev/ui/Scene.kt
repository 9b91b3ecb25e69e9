/*
 * Holds one scene's narration, visual and emotion text plus mutable status, image, PCM audio and
 * timing; state and image are Compose state, so their readers recompose on change.
 */
package com.taltenia.dev.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One scene = one image aligned to one narration line. */
class Scene(val narration: String, val visual: String, val emotion: String) {
    // status shown as an emoji, starts as ⏳
    var state by mutableStateOf("⏳")
    var image: Bitmap? by mutableStateOf(null)
    var pcm: ByteArray = ByteArray(0)   // scene narration audio (PCM)
    var startMs = 0L                     // narration start time
    /**
     * Defaults to 3000 ms until assigned.
     */
    var durMs = 3000L
}
