/*
 * Advances a status label on a fixed 3.5 second timer, writing it only while slow is true; the
 * loop ends only when the coroutine is cancelled.
 */
package com.taltenia.dev.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Every 3.5 seconds advances the status label while the run is marked slow;
 * stays on the last label once the list is exhausted.
 */
internal class ImageTabTicker(
    private val labels: List<String>,
    private val slow: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    suspend operator fun invoke() {
        var i = 0
        delay(3500)
        // i grows on every tick even while slow is false; with three labels, ticks at 3.5 s and 7
        // s show indices 1 and 2, then minOf holds index 2, so index 0 is never written here.
        while (true) { i++; if (slow.value) status.value = labels[minOf(i, labels.size - 1)]; delay(3500) }
    }
}
