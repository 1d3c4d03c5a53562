/*
 * Declares an abstract broadcast receiver whose onReceive ignores every intent, leaving handling
 * to subclasses.
 */
package com.braderel.douyaorg.utils.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class WebViewRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
    }
}
