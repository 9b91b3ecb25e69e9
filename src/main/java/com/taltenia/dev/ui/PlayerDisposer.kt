/*
 * Releases the held MediaPlayer when a Compose effect is disposed, and ignores any exception so
 * disposal never throws.
 */
package com.taltenia.dev.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlayerDisposer(private val playerState: MutableState<MediaPlayer?>) :
    DisposableEffectResult {
  override fun dispose() {
    try { playerState.value?.release() } catch (_: Exception) {}
  }
}
