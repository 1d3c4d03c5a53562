/*
 * Sets up process-wide services when the application starts and offers a few helpers over the
 * application context. onCreate runs a fixed chain: MMKV, CustomConfig, the static context,
 * lifecycle tracking, version and channel data written into SysConstants, the network receiver and
 * flags, the Volley-backed YfApi, crash reporting and analytics. CustomConfig is initialized
 * before initChannelInfo and initJAnalytics call getInstance().
 */
package com.braderel.douyaorg.base

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import cn.jiguang.analytics.android.api.Account
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.pgyersdk.crash.PgyCrashManager
import com.tencent.mmkv.MMKV
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.SysConstants
import com.braderel.douyaorg.utils.BackToForeEventUtil
import com.braderel.douyaorg.utils.Pkg
import com.braderel.douyaorg.utils.net.NetStatusBroadcastReceiver
import com.braderel.douyaorg.utils.net.YfApi
import java.io.File

class App : Application() {

    companion object {
        /**
         * Holds the application context from onCreate onward; it is null before that, and
         * AppLifecycleTracker throws if it is null on a return to foreground.
         */
        var mContext: Context? = null

        fun getMcontext(): Context?{
            return mContext
        }
    }

    var api: YfApi? = null
    var requestQueue: RequestQueue? = null

    var loadingCount: Int = 0

    override fun onCreate() {
        super.onCreate()

        initMMKV()

        CustomConfig.init(applicationContext)

        // Set before the lifecycle callbacks are registered, because onActivityStarted reads it.
        mContext = applicationContext

        registerActivityLifecycleCallbacks(AppLifecycleTracker())

        initAppInfo()
        initChannelInfo()

        // The receiver is registered before the network flags are read, and onTerminate releases
        // it through destroy().
        initBroadcastReceiver()
        initAppStatus()

        initApi()
        initPgyerSdk()
        initJAnalytics()
    }

    override fun onTerminate() {
        NetStatusBroadcastReceiver.destroy()
        super.onTerminate()
    }

    private fun initMMKV() {
        MMKV.initialize(this)
    }

    private fun initApi() {
        requestQueue = Volley.newRequestQueue(applicationContext)

        // Throws rather than building YfApi around a null queue, so api is set or onCreate fails.
        if (requestQueue == null) {
            throw NullPointerException()
        }

        api = YfApi(requestQueue as RequestQueue)
    }

    private fun initPgyerSdk() {
        PgyCrashManager.register()
    }

    private fun initJAnalytics() {
        // True only when Constants.ENVIRONMENT is exactly "DEV", which turns on analytics debug
        // mode.
        val isEnvDev by lazy {
            Constants.ENVIRONMENT == "DEV"
        }
        JAnalyticsInterface.setDebugMode(isEnvDev)
        JAnalyticsInterface.init(this)
        JAnalyticsInterface.initCrashHandler(this) //应用崩溃统计分析

        // Only when a user is stored is the analytics account tied to its username and id, sent as
        // a string; the callback just logs code and message.
        if (CustomConfig.getInstance().currentUser != null) {
            val account = Account(CustomConfig.getInstance().currentUser!!.getString("username"))
            account.setExtraAttr("userId", CustomConfig.getInstance().currentUser!!.getInt("id").toString())
            JAnalyticsInterface.identifyAccount(this, account) { code, message ->
                run {
                    Log.d("ggg 极光推送注册account", "code:$code ,message: $message")
                }
            }
        }
    }

    private fun initBroadcastReceiver() {
        NetStatusBroadcastReceiver.register(this)
    }

    private fun initAppStatus() {
        SysConstants.HAS_WIFI = NetStatusBroadcastReceiver.hasWifi(this)
        SysConstants.HAS_NETWORK = NetStatusBroadcastReceiver.hasNetWork(this)
    }

    class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {
        /**
         * numStarted counts started but not yet stopped activities; isAppOpen stays true until the
         * first start, so the launch itself is not a return to foreground.
         */
        private var numStarted = 0
        private var isAppOpen = true

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }
        /**
         * Example: at launch numStarted is 0 and isAppOpen true, so no event and numStarted
         * becomes 1; once all activities stop it is 0, and the next start runs
         * BackToForeEventUtil.
         */
        override fun onActivityStarted(activity: Activity) {
            // 可见activity数量++
            if (numStarted == 0 && !isAppOpen) {
                // going to foreground
                mContext?.let { BackToForeEventUtil.run(it) } ?: throw NullPointerException()
            }
            numStarted++
            isAppOpen = false
        }

        override fun onActivityResumed(activity: Activity) {
        }
        override fun onActivityPaused(activity: Activity) {
        }
        override fun onActivityStopped(activity: Activity) {
            // 可见activity数量--
            numStarted--
            if (numStarted == 0) {
                // going to background
            }
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }
        override fun onActivityDestroyed(activity: Activity) {
        }
    }

    fun getInternalStoragePath(): String {
        val file: File = applicationContext.filesDir
        return file.absolutePath
    }

    /**
     * A null dirName gives the root of the app's external files directory; throws when
     * getExternalFilesDir returns null, such as when external storage is unavailable.
     */
    fun getExternalStoragePath(dirName: String? = null): String {
        val file = applicationContext.getExternalFilesDir(dirName)
        return file?.absolutePath ?: throw NullPointerException()
    }

    private fun initAppInfo() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        SysConstants.APP_VERSION_CODE = packageInfo.versionCode
        SysConstants.APP_VERSION_NAME = packageInfo.versionName
        SysConstants.APP_VERSION_BUILD = Pkg.getMetaInfoFromManifest(applicationContext, "build_version")
    }

    /**
     * A stored channel is reused; otherwise a background thread tries the APK's META-INF/channel_
     * entry, then the manifest key channel, and saves the first non-blank value. If both are blank
     * nothing is set, and APP_INSTALL_CHANNEL may be written after onCreate returns.
     */
    private fun initChannelInfo() {
        if (CustomConfig.getInstance().channel == null) {
            Thread{
                var channel: String = Pkg.getApkFileName(applicationContext, "META-INF/channel_")
                if (channel.isBlank()) channel = Pkg.getMetaInfoFromManifest(applicationContext, "channel")
                if (channel.isBlank()) return@Thread

                CustomConfig.getInstance().apply {
                    this.channel = channel
                    save()
                }
                SysConstants.APP_INSTALL_CHANNEL = channel
            }.start()
        }else {
            SysConstants.APP_INSTALL_CHANNEL = CustomConfig.getInstance().channel
        }
    }

    /**
     * True only when the entry for this process id is named exactly as the package, so the app's
     * secondary processes get false.
     */
    fun inMainProcess(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.runningAppProcesses.forEach {
            if (it.pid == android.os.Process.myPid()) {
                if (packageName == it.processName)
                    return true
            }
        }

        return false
    }

}
