/*
 * Describes one purchasable plan and formats its display price, preferring a non-FREE label over
 * the number.
 */
package com.taltenia.dev.data

data class PlanItem(
    val id: Int,
    val name: String,
    val price: Double,
    val label: String,
    val days: Int,
    val info: List<String>,
    val feats: List<Pair<String, Boolean>>,
    val hot: Boolean,
    val cur: String = "INR",    // "INR" shows ₹, anything else $
    val upgrade: Boolean = false,
    val payLabel: String = "",
    val creditLabel: String = "") {
    /** Human price string in the plan's currency. */
    fun priceText(): String {
        // A NaN, zero or negative price shows the label if it has one, and otherwise shows FREE.
        if (price.isNaN() || price <= 0) return if (label.isNotBlank() && label != "FREE") label else "FREE"
        if (label.isNotBlank() && label != "FREE") return label
        val sym = if (cur == "INR") "₹" else "$"
        // Whole amounts drop decimals, so 199.0 in INR gives ₹199, while 4.5 with another currency
        // gives $4.50.
        val n = if (price == Math.floor(price)) price.toInt().toString() else "%.2f".format(price)
        return "$sym$n"
    }
}
