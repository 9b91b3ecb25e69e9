package com.taltenia.dev.ai

// ── HTTP ENGINE ─────────────────────────────────────────────────────────────

class ApiException(val code: Int, message: String) : Exception(message)
