/*
 * Loads a picked video through loadPicked with its third argument true, then fills the same shared
 * Compose state as the photo loader and clears the earlier output.
 */
package com.taltenia.dev.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Loads a picked video and resets the previous result state.
 */
internal class ImageTabPickVideo(
    private val ctx: Context,
    private val uri: Uri,
    private val picked: MutableState<Picked?>,
    private val error: MutableState<String>,
    private val shown: MutableState<Bitmap?>,
    private val done: MutableState<Bitmap?>,
    private val resultFile: MutableState<File?>,
    private val textOut: MutableState<String>,
) {
    suspend operator fun invoke() {
        val r = loadPicked(ctx, uri, true)
        picked.value = r.first; error.value = r.second; shown.value = r.first?.thumb
        // Clearing done, resultFile and textOut stops output from an earlier input from showing
        // beside this video.
        done.value = null; resultFile.value = null; textOut.value = ""
    }
}
