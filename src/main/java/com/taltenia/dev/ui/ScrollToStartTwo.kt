/*
 * Suspends while animating the scroll state back to offset zero.
 */
package com.taltenia.dev.ui

import androidx.compose.foundation.ScrollState

suspend fun scrollToStartTwo(scroll: ScrollState) = scroll.animateScrollTo(0)
