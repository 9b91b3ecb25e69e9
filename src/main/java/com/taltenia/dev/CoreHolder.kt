/*
 * Lazily builds one shared DevCore on first get and keeps returning it until release destroys it.
 */
package com.taltenia.dev

import android.content.Context

/**
 * Process-wide singleton that holds the [DevCore], so every caller shares the
 * same chat session, TTS engine and voice session.
 */
object CoreHolder {
    @Volatile private var core: DevCore? = null

    /**
     * The second null check inside the lock stops two racing threads from each building a core.
     */
    fun get(ctx: Context): DevCore = core ?: synchronized(this) {
        core ?: DevCore(ctx.applicationContext).also { core = it }
    }

    /** Destroys the current core (if any) and forgets it. */
    fun release() = synchronized(this) { core?.destroy(); core = null }
}
