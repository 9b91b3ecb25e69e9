/*
 * A file-private enum naming three icon kinds: Heart, Nodes, Bars.
 */
package com.taltenia.dev.ui

private enum class FIcon { Heart, Nodes, Bars }
