/*
 * Process-wide settings singleton: fixed flags and app ID, a lazily read hardware serial, and
 * mutable version, channel and network fields.
 */
package com.braderel.douyaorg.configs

import android.os.Build
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

object SysConstants : AnkoLogger{
    val DEBUG = false
    val APP_ID = "Yifan-android"
    /**
     * Read once; on failure the error is logged and null is cached, so later reads don't retry.
     */
    val HW_ID by lazy {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) Build.SERIAL else Build.getSerial()
        }catch (e:SecurityException){
            error("get build serial failed:\n Need Permission: READ_PHONE_STATE",e)
            null
        }
    }
    var APP_VERSION_CODE: Int? = null
    var APP_VERSION_NAME: String? = null
    var APP_VERSION_BUILD: String? = null

    var APP_INSTALL_CHANNEL: String? = null
    var HAS_WIFI: Boolean = false
    var HAS_NETWORK: Boolean = false
    var DOWNLOAD_VIDEO_ONLY_WIFI: Boolean = true
    var DOWNLOAD_IMG_ONLY_WIFI: Boolean = false

}
