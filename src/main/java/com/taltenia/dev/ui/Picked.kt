package com.taltenia.dev.ui

import android.graphics.Bitmap

/** A picked attachment — raw bytes, mime type, video flag and an optional thumbnail. */
private class Picked(val bytes: ByteArray, val mime: String, val isVideo: Boolean, val thumb: Bitmap?)
