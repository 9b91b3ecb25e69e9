/*
 * Shared payment state; only url is Compose state and triggers recomposition.
 */
package com.taltenia.dev.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PayFlow {
    var url by mutableStateOf(""); var startExp: Long = 0; var startPlan: String = ""
}
