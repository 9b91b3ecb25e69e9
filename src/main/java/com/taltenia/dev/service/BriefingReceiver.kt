/*
 * Handles the daily briefing alarm. On the briefing action it posts the briefing if the stored
 * setting allows it. For any broadcast that reaches it, it re-arms the alarm through
 * Planner.schedule.
 */
package com.taltenia.dev.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.taltenia.dev.CoreHolder
import com.taltenia.dev.data.Planner

/**
 * Fires the daily briefing at the alarm and re-arms the alarm.
 */
class BriefingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        if (intent.action == "sarthi.briefing") {
            val core = CoreHolder.get(app)
            if (core.store.briefingOn.value) {
                Planner.notifyBriefing(app)
            }
        }
        Planner.schedule(app) // always re-arm
    }
}
