// Stand-in for Anko's logger (org.jetbrains.anko, Anko Commons): AnkoLogger mixes in a tag, and
// error/warn write to android.util.Log under it.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23).ifEmpty { "Anko" }
}

fun AnkoLogger.error(message: Any?, thr: Throwable? = null) {
    // Logs at once here, without the Log.isLoggable check on the tag that Anko makes first.
    if (thr != null) Log.e(loggerTag, message?.toString() ?: "null", thr) else Log.e(loggerTag, message?.toString() ?: "null")
}

fun AnkoLogger.warn(message: Any?, thr: Throwable? = null) {
    if (thr != null) Log.w(loggerTag, message?.toString() ?: "null", thr) else Log.w(loggerTag, message?.toString() ?: "null")
}
