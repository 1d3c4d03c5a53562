/*
 * Holds app-wide settings fixed when the object is first initialized; the two server roots can be
 * overridden with JVM system properties, and otherwise ENVIRONMENT picks between the test and
 * production hosts.
 */
package com.braderel.douyaorg.configs

object Constants {

    /**
     * Read by the initializers below, which run in declaration order, so changing this initial
     * value switches debug, hosts and share type together; the private setter means only this
     * object could change it later, and that would not update values already computed.
     */
    var ENVIRONMENT: String = "PRODUCT"
        private set

    val WEBVIEW_DEBUG_ENABLE: Boolean = this.ENVIRONMENT == "DEV"

    val BASE_HTTP_SERVER: String = System.getProperty("douya.http.server") ?: when(this.ENVIRONMENT) {
        "DEV" -> "http://test.api.company.example"
        else -> "https://api.company.example"
    }

    val BASE_H5_SERVER: String = System.getProperty("douya.h5.server") ?: when(this.ENVIRONMENT) {
        "DEV" -> "http://test.www.company.example"
        else -> "https://www.company.example"
    }

    val WX_SHARE_MINIPROGRAM_TYPE: Int = if (this.ENVIRONMENT == "DEV") 2 else 0

    val API_VERSION: String = "tp6"
    /**
     * Built from BASE_HTTP_SERVER, so that property must stay declared above this one.
     */
    val BASE_API_ROOT: String = "${this.BASE_HTTP_SERVER}/org"
    var WX_APP_ID: String = "WX_APP_ID_PLACEHOLDER"
        private set
    var WX_MINI_ID: String = "WX_MINI_ID_PLACEHOLDER"
        private set

    var URL_PRIVACY_POLICY: String = "https://www.company.example/privacy"
        private set

    var URL_SERVICE_AGREEMENT: String = "https://www.company.example/service"
        private set

    var LOCAL_SP_FILE_NAME: String = "yifan_data"
        private set

    var KV_DIALOG_BID: String = "dialog_bid"
        private set

    var KV_DIALOG_EVENT: String = "dialog_event"
        private set

    /**
     * Evaluates to 345600.
     */
    var TOKEN_INVALID_TIME = 60 * 60 * 24 * 4
        private set
}
