package com.taltenia.dev.ui

import androidx.compose.ui.graphics.Color
import com.taltenia.dev.voice.VState

/** ऑर्ब के पैरामीटर: रंग·त्रिज्या·गति·ऊर्जा·ripple·state */
private class OrbParams(val c: Color, val r: Float, val t: Float, val e: Float, val ripple: Float, val state: VState)
