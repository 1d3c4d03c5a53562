// Stand-in for JAnalytics (cn.jiguang.analytics.android.api), an outside analytics service that
// can't be reached here: it sends nothing, keeps the last account it was given and answers account
// binding with code 0.
package cn.jiguang.analytics.android.api

import android.content.Context

class Account(val accountID: String) {
    val extraAttrs = HashMap<String, String>()

    fun setExtraAttr(key: String, value: String): Account = apply { extraAttrs[key] = value }
}

fun interface AccountCallback {
    fun callback(code: Int, msg: String)
}

object JAnalyticsInterface {
    @JvmStatic fun setDebugMode(debug: Boolean) {}
    @JvmStatic fun init(context: Context) {}
    @JvmStatic fun initCrashHandler(context: Context) {}
    @JvmStatic fun onPageStart(context: Context, pageName: String?) {}
    @JvmStatic fun onPageEnd(context: Context, pageName: String?) {}

    var identified: Account? = null
        private set

    @JvmStatic
    fun identifyAccount(context: Context, account: Account, callback: AccountCallback?) {
        identified = account
        callback?.callback(0, "identify account success (stand-in)")
    }
}
