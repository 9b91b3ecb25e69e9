package com.taltenia.dev.ui

import androidx.compose.foundation.ScrollState

// scroll को animate करके वापस top पर ले आता है
suspend fun scrollToStartOne(scroll: ScrollState) = scroll.animateScrollTo(0)
