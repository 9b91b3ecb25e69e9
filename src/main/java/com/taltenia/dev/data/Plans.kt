/*
 * Wraps the plan actions (catalogue, status, order) as JSON requests sent through AuthClient.call
 * with the stored auth token. It also maps persona ids to the paid features that unlock them.
 * refresh writes the plan name, comma-joined features, expiry and clock skew into DevStore
 * preferences. personaLocked checks a persona's feature against DevStore.allow, and enforce uses
 * that check to drop a locked persona back to "friendly".
 */
package com.taltenia.dev.data

import com.taltenia.dev.DevCore
import org.json.JSONObject

/**
 * Plans data client: builds action objects and sends them through [AuthClient.call].
 * A local entitlement check here only drives the UI.
 */
object Plans {

    /** Features a paid plan can grant. */
    const val DOCTOR = "doctor"
    const val CALL = "call"
    const val ASTRO = "astro"
    const val WEBSITE = "website"

    /** Persona ids → the subscription feature that unlocks them (null = free). */
    fun personaFeature(id: String): String? = when {
        // Any id with the "doc_" prefix maps to DOCTOR, but only the exact id "astro" maps to
        // ASTRO; CALL and WEBSITE are never returned here.
        id.startsWith("doc_") -> DOCTOR
        id == "astro" -> ASTRO
        else -> null
    }

    /** Is this persona locked behind a feature the user hasn't paid for? */
    fun personaLocked(s: DevStore, id: String): Boolean =
        personaFeature(id)?.let { !s.allow(it) } ?: false

    /** Friendly plan-gated feature name for upgrade UI copy. */
    fun featureName(f: String): String = when (f) {
        DOCTOR -> "AI Doctor"
        CALL -> "Call Assistant"
        ASTRO -> "AI Astrologer"
        WEBSITE -> "Website Builder"
        else -> f
    }

    /** Plan catalogue. Returns (plans, error-msg) */
    suspend fun list(s: DevStore): Pair<List<PlanItem>?, String> {
        val tok = s.authToken.value
        val r = AuthClient.call(s, JSONObject().put("action", "sp_plans"), tok)
        val j = r.json
        // A failed call or an unparsed body gives a null list with the server message; a
        // successful reply without "plans" gives an empty list and an empty error instead.
        if (!r.ok || j == null) return Pair(null, r.msg)
        // "hot" is read once, and each plan whose id equals it is flagged as featured, e.g. hot=3
        // flags only the plan with id 3.
        val hot = j.optInt("hot")
        val arr = j.optJSONArray("plans") ?: return Pair(emptyList(), "")
        val out = ArrayList<PlanItem>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            val flist = p.optJSONArray("list")
            val feats = ArrayList<Pair<String, Boolean>>()
            // Each feature becomes a (name, on) pair from "n" and "on"; a plan without "list"
            // simply gets no features.
            if (flist != null) for (k in 0 until flist.length()) {
                val f = flist.getJSONObject(k)
                feats.add(Pair(f.optString("n"), f.optBoolean("on")))
            }
            val info = ArrayList<String>()
            val ia = p.optJSONArray("info")
            if (ia != null) for (k in 0 until ia.length()) info.add(ia.optString(k))
            out.add(PlanItem(
                p.optInt("id"),
                p.optString("name"),
                p.optDouble("price"),
                p.optString("label"),
                p.optInt("days"),
                info, feats,
                p.optInt("id") == hot,
                p.optString("cur", "INR"),
                p.optBoolean("upgrade"),
                p.optString("pay_label"),
                p.optString("credit_label")
            ))
        }
        return Pair(out, "")
    }

    /** Plan status → DevStore plan_* keys. Also stores the server clock skew
     *  (server seconds minus device seconds). */
    suspend fun refresh(s: DevStore): Boolean {
        val tok = s.authToken.value
        if (tok.isBlank()) return false
        val r = AuthClient.call(s, JSONObject().put("action", "sp_status"), tok)
        val j = r.json ?: return false
        // The "expired" flag is only consulted on a failed reply, and it clears the stored session
        // through AuthClient.clear.
        if (!r.ok) {
            // Server reports the session as expired → drop it.
            if (j.optBoolean("expired")) AuthClient.clear(s)
            return false
        }
        val now = j.optLong("now")
        // Skew is server seconds minus device seconds, stored as text, e.g. now=1000 with the
        // device at 990 stores "10"; it is left unchanged when "now" is missing or zero.
        if (now > 0) s.planSkew.update((now - System.currentTimeMillis() / 1000).toString())
        if (j.optBoolean("active")) {
            val fa = j.optJSONArray("features")
            val f = ArrayList<String>()
            if (fa != null) for (i in 0 until fa.length()) f.add(fa.optString(i))
            s.planName.update(j.optString("plan"))
            // Features are stored comma-joined, e.g. ["doctor","astro"] becomes "doctor,astro".
            s.planFeat.update(f.joinToString(","))
            s.planExp.update(j.optLong("expires").toString())
        } else {
            // An inactive plan resets all three keys, with expiry written as "0" rather than
            // blank.
            s.planName.update(""); s.planFeat.update(""); s.planExp.update("0")
        }
        // True means the status was read successfully, whether or not a plan is active.
        return true
    }

    /** Resets the persona to "friendly" when it is locked behind a feature the
     *  current plan doesn't grant, then reapplies the voice settings. */
    fun enforce(core: DevCore) {
        val s = core.store
        if (personaLocked(s, s.personality.value)) {
            s.personality.update("friendly")
            // Voice settings are reapplied only when the persona actually changed.
            core.applyVoiceSettings()
        }
    }

    /** Create a payment order → returns checkout url, or marks free activation.
     *  Returns (ok, msg, url). */
    suspend fun order(s: DevStore, planId: Int, upgrade: Boolean = false): Triple<Boolean, String, String> {
        val tok = s.authToken.value
        val o = JSONObject().put("action", "sp_order").put("plan_id", planId).put("upgrade", upgrade)
        val r = AuthClient.call(s, o, tok)
        // On failure the server message is returned with an empty url.
        if (!r.ok) return Triple(false, r.msg, "")
        val j = r.json
        // Free activation returns ok with the message "free" and no url, so callers tell it apart
        // by the message.
        if (j != null && j.optBoolean("free")) return Triple(true, "free", "")
        // A paid order whose reply lacks "url" still returns ok, with an empty url.
        val url = j?.optString("url") ?: ""
        return Triple(true, "", url)
    }
}
