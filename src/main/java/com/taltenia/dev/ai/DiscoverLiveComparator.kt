/*
 * Sorts pairs by their Double second value in descending order.
 */
package com.taltenia.dev.ai

private object DiscoverLiveComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = b.second.compareTo(a.second)
}
