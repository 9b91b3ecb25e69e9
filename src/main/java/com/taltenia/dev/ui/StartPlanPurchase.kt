/*
 * Places a plan order and reports the outcome through the info state; paid orders hand their HTTPS
 * payment link to PayFlow.
 */
package com.taltenia.dev.ui

import androidx.compose.runtime.MutableState
import com.taltenia.dev.data.DevStore
import com.taltenia.dev.data.PayFlow
import com.taltenia.dev.data.PlanItem
import com.taltenia.dev.data.Plans

// Plan order karo: free plan turant refresh hota hai, paid plan ka payment URL PayFlow ko diya jata hai.
suspend fun startPlanPurchase(store: DevStore, item: PlanItem, busy: MutableState<Int>, info: MutableState<String>) {
    val r = Plans.order(store, item.id, item.upgrade)
    // Busy is cleared once the order returns, before any branch runs.
    busy.value = 0
    if (!r.first) { info.value = "⚠️ ${r.second}"; return }
    if (r.second == "free") { Plans.refresh(store); info.value = "✅ Plan chalu ho gaya!"; return }
    if (r.third.startsWith("https://")) {
        // The current plan and expiry are saved first; an unparsable expiry becomes 0.
        PayFlow.startPlan = store.planName.value
        PayFlow.startExp = store.planExp.value.toLongOrNull() ?: 0L
        PayFlow.url = r.third
    } else {
        info.value = "⚠️ Payment shuru nahi ho paya, dobara try karo."
    }
}
