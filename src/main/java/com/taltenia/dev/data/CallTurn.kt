package com.taltenia.dev.data

/** One turn in a call transcript. */
class CallTurn(val role: String, val text: String, val time: Long)
