/*
 * Sends account actions as JSON POSTs to the server link the user enters, and keeps the resulting
 * session in DevStore. Every action goes through call, which adds device and region fields,
 * attaches a bearer token when one is given, and turns the reply's ok and msg into an AuthResult.
 * Signup and login store the returned user and token only on success. Logout, and a verify that
 * the server answers with expired, wipe the stored session and plan through clear.
 */
package com.taltenia.dev.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// Sab calls eke yahi se: signup, login, forgot, reset, me (verify), logout.
object AuthClient {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Network, timeout and parse failures never escape as exceptions; each becomes an AuthResult
     * with ok false and a fixed message, so callers only check ok. The blocking execute runs on
     * the IO dispatcher.
     */
    suspend fun call(store: DevStore, body: JSONObject, token: String = ""): AuthResult =
        withContext(Dispatchers.IO) {
            val url = store.authServer.value.trim()
            // Rejects a non-HTTPS link, or one still holding the placeholder text, before any
            // request is made.
            if (!url.startsWith("https://") || url.contains("YOURDOMAIN"))
                return@withContext AuthResult(false, "Pehle neeche Server me apne hosting ka api.php link daalo")
            try {
                // har request me device id + country bhejenge
                body.put("did", store.devId.value).put("cc", store.regionCode.value)
                val rb = body.toString().toRequestBody("application/json".toMediaType())
                val req = Request.Builder().url(url).post(rb).apply {
                    // A blank token sends no Authorization header, which is how signup, login,
                    // forgot and reset call it.
                    if (token.isNotBlank()) header("Authorization", "Bearer $token")
                }.build()
                http.newCall(req).execute().use { resp ->
                    val txt = resp.body?.string() ?: ""
                    // An empty or non-JSON reply, such as an HTML error page, gives null. The HTTP
                    // status code is never checked, so ok comes only from the JSON field.
                    val j = try { JSONObject(txt) } catch (e: Exception) { null }
                    if (j == null) AuthResult(false, "Server se galat jawab aaya (link check karo)")
                    else AuthResult(j.optBoolean("ok"), j.optString("msg"), j)
                }
            } catch (e: Exception) {
                AuthResult(false, "Internet ya server nahi mil raha")
            }
        }

    /**
     * Needs both a parsed reply and its user object, otherwise the store is left untouched.
     * userName is filled only when blank, so a name already set locally is kept.
     */
    private fun save(store: DevStore, r: AuthResult) {
        val j = r.json ?: return
        val u = j.optJSONObject("user") ?: return
        store.authToken.update(j.optString("token"))
        store.authName.update(u.optString("name"))
        store.authEmail.update(u.optString("email"))
        store.authPhone.update(u.optString("phone"))
        if (store.userName.value.isBlank()) store.userName.update(u.optString("name"))
    }

    suspend fun signup(s: DevStore, name: String, email: String, phone: String, pass: String): AuthResult {
        val r = call(s, JSONObject().put("action", "signup").put("name", name)
            .put("email", email).put("phone", phone).put("password", pass))
        if (r.ok) save(s, r)
        return r
    }

    suspend fun login(s: DevStore, id: String, pass: String): AuthResult {
        val r = call(s, JSONObject().put("action", "login").put("id", id).put("password", pass))
        if (r.ok) save(s, r)
        return r
    }

    suspend fun forgot(s: DevStore, email: String) =
        call(s, JSONObject().put("action", "forgot").put("email", email))

    suspend fun reset(s: DevStore, email: String, otp: String, pass: String) =
        call(s, JSONObject().put("action", "reset").put("email", email).put("otp", otp).put("password", pass))

    // Token check — agar server expired bole, to saaf (logout jaisa)
    suspend fun verify(s: DevStore) {
        val t = s.authToken.value
        if (t.isBlank()) return
        // Only an explicit expired true from the server clears the session; a network failure or
        // another error keeps the token.
        val r = call(s, JSONObject().put("action", "me"), t)
        if (!r.ok && r.json?.optBoolean("expired") == true) clear(s)
    }

    suspend fun logout(s: DevStore) {
        // The token is read before clear blanks it, and the local wipe happens first, so the user
        // is logged out even when the server call fails.
        val t = s.authToken.value
        clear(s)
        if (t.isNotBlank()) call(s, JSONObject().put("action", "logout"), t)
    }

    /**
     * Besides the login fields, this also resets the skip flag and the plan data, with expiry
     * stored as the string "0".
     */
    fun clear(s: DevStore) {
        s.authToken.update(""); s.authName.update(""); s.authEmail.update(""); s.authPhone.update("")
        s.authSkipped.update(false)
        s.planName.update(""); s.planFeat.update(""); s.planExp.update("0")
    }
}
