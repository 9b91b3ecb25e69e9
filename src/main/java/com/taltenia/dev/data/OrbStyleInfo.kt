package com.taltenia.dev.data

/** Ek orb style — id, dikhane wala name aur desc. */
data class OrbStyleInfo(val id: String, val name: String, val desc: String)
