/*
 * Builds an anonymous device id once and caches it in devId. It also recomputes a two-letter
 * region code on each refresh.
 */
package com.taltenia.dev.data

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

object DeviceInfo {

    // SHA-256 as lowercase hex
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    // Stable anonymous device id: the Android ID when usable, otherwise a random
    // UUID; only the salted hash is stored.
    fun deviceId(ctx: Context, store: DevStore): String {
        // A stored id is 40 hex characters, so later calls return early. A value shorter than 16
        // characters is rebuilt.
        if (store.devId.value.length >= 16) return store.devId.value
        val aid = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }
        // A short or excluded Android ID falls back to a random UUID, which persists only through
        // the stored hash.
        val raw = when {
            aid.length >= 8 && aid != "9774d56d682e549c" -> "aid:$aid"   // skip the known shared Android ID value
            else -> "rnd:${UUID.randomUUID()}"
        }
        val id = sha("sarthi|$raw").take(40)
        store.devId.update(id)
        return id
    }

    // ISO 3166-1 alpha-2 country code from SIM, then network, then locale; default IN
    fun country(ctx: Context): String {
        try {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val c = (tm.simCountryIso ?: "").ifBlank { tm.networkCountryIso ?: "" }
            // The SIM country comes first and the network country is used if it is blank. A result
            // that is not two letters, or any exception, falls through to the locale and then to
            // IN.
            if (c.length == 2) return c.uppercase()
        } catch (e: Exception) {}
        val l = Locale.getDefault().country
        return if (l.length == 2) l.uppercase() else "IN"
    }

    fun refresh(ctx: Context, store: DevStore) {
        deviceId(ctx, store)
        store.regionCode.update(country(ctx))
    }
}
