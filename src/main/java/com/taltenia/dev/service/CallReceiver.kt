/*
 * Maps phone-state broadcasts onto CallCenter. Ringing passes the incoming number along, while
 * off-hook and idle pass only the application context.
 */
package com.taltenia.dev.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import com.taltenia.dev.voice.CallCenter

class CallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // Broadcasts without a state are dropped, and a state outside the three known values
        // matches no branch.
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        // The number may be null and is passed to onRinging unchanged.
        @Suppress("DEPRECATION")
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        // Never crash the app from a call broadcast; any failure is swallowed.
        try {
            when (state) {
                TelephonyManager.EXTRA_STATE_RINGING -> CallCenter.onRinging(context.applicationContext, number)
                TelephonyManager.EXTRA_STATE_OFFHOOK -> CallCenter.onOffhook(context.applicationContext)
                TelephonyManager.EXTRA_STATE_IDLE -> CallCenter.onIdle(context.applicationContext)
            }
        } catch (_: Exception) { /* ignore */ }
    }
}
