/*
 * Loads a picked image through loadPicked with its third argument false, then stores the outcome
 * in shared Compose state and clears the earlier output.
 */
package com.taltenia.dev.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Loads a picked photo and resets the previous result state.
 */
internal class ImageTabPickPhoto(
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
        val r = loadPicked(ctx, uri, false)
        // A null first element leaves both picked and shown null, while the second element still
        // sets the error text.
        picked.value = r.first; error.value = r.second; shown.value = r.first?.thumb
        done.value = null; resultFile.value = null; textOut.value = ""
    }
}
