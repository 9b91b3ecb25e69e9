package com.taltenia.dev.data

import org.json.JSONObject

/**
 * Outcome of one call; json is null when no JSON reply arrived.
 */
class AuthResult(val ok: Boolean, val msg: String, val json: JSONObject? = null)
