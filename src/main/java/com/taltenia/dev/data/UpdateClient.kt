/*
 * Asks the account server (store.authServer, through AuthClient.call) whether a newer build than
 * the installed one exists. The app sends its own versionCode; the reply names the latest version,
 * its download link and notes, and whether this build is too old to keep running (force).
 */
package com.taltenia.dev.data

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject

/** A newer build the server offers; force means the installed one may no longer be used. */
data class UpdateInfo(val code: Long, val name: String, val url: String, val notes: String, val force: Boolean)

object UpdateClient {
    /** Null when the server is unreachable, answers not ok, or names no version above this app's. */
    suspend fun check(ctx: Context, store: DevStore): UpdateInfo? {
        val mine = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        val r = AuthClient.call(store, JSONObject().put("action", "update").put("vc", mine), store.authToken.value)
        val j = r.json ?: return null
        if (!r.ok) return null
        // Only a version code above the installed one counts, whatever else the reply says.
        val code = j.optLong("vc")
        if (code <= mine) return null
        return UpdateInfo(code, j.optString("name"), j.optString("url"), j.optString("notes"), j.optBoolean("force"))
    }
}
