/*
 * Converts raw PCM to WAV bytes and overwrites this file with them.
 */
package com.taltenia.dev.ui

import java.io.File

/** PCM ko .wav bana ke is file me likho. */
internal fun File.writeWavFile(pcm: ByteArray) {
    writeBytes(pcmToWav(pcm))
}
