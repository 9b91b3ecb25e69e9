/*
 * Holds a photo's raw byte array together with a thumbnail Bitmap.
 */
package com.taltenia.dev.ui

import android.graphics.Bitmap

internal class AstroPhoto(val bytes: ByteArray, val thumb: Bitmap)
