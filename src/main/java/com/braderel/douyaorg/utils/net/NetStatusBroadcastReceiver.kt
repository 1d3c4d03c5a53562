/*
 * Listens for connectivity and Wi-Fi state broadcasts through one lazily created receiver
 * instance. On each broadcast it asks the ConnectivityManager for the active network rather than
 * reading the intent. It then updates the SysConstants flags that ApiCallback reads when choosing
 * an error message, and forwards the change to every listener held in NetStatusHandler. The
 * companion also offers direct checks of the current state.
 */
package com.braderel.douyaorg.utils.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import com.braderel.douyaorg.configs.SysConstants

class NetStatusBroadcastReceiver private constructor():BroadcastReceiver(), NetStatusChange {

    /**
     * Both filter actions lead here, so one change can notify listeners more than once with the
     * same status.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        when(getConnStatus(ctx)){
            Status.WIFI ->{
                onWifi()
            }
            Status.MOBILE -> {
                onMobile()
            }
            Status.NO_NET -> {
                onNoNet()
            }
        }
    }

    override fun onWifi() {
        // Flags are set before listeners run so a listener reading SysConstants sees the new
        // state.
        SysConstants.HAS_WIFI = true
        SysConstants.HAS_NETWORK = true
        for (item in NetStatusHandler.iterator()) {
            item.onWifi()
        }
    }

    override fun onMobile() {
        SysConstants.HAS_WIFI = false
        SysConstants.HAS_NETWORK = true
        for (item in NetStatusHandler.iterator()) {
            item.onMobile()
        }
    }

    override fun onNoNet() {
        SysConstants.HAS_WIFI = false
        SysConstants.HAS_NETWORK = false
        for (item in NetStatusHandler.iterator()) {
            item.onNoNet()
        }
    }

    enum class Status {
        WIFI, MOBILE, NO_NET
    }

    companion object {

        private val INTENT_FILTER = IntentFilter()

        init {
            INTENT_FILTER.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            INTENT_FILTER.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        }

        /**
         * 获取当前网络状态
         */
        private fun getConnStatus(ctx: Context): Status {
            val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null and falls to NO_NET, as do types other than Wi-Fi and
            // mobile, such as Ethernet.
            val netType = manager.activeNetworkInfo?.type
            return when(netType){
                ConnectivityManager.TYPE_WIFI ->{
                    Status.WIFI
                }
                ConnectivityManager.TYPE_MOBILE->{
                    Status.MOBILE
                }
                else ->{
                    Status.NO_NET
                }
            }
        }

        fun hasWifi(ctx: Context): Boolean {
            val status = getConnStatus(ctx)
            return status == Status.WIFI
        }

        fun hasNetWork(ctx: Context): Boolean {
            val status = getConnStatus(ctx)
            return when(status){
                Status.NO_NET -> false
                else ->  true
            }
        }

        fun destroy() {
            NetStatusHandler.clear()
        }



        /**
         * register always passes this one instance, so the filter built in init applies to it.
         */
        private val single by lazy{NetStatusBroadcastReceiver()}

        fun register(ctx: Context) {
            ctx.registerReceiver(single, INTENT_FILTER)
        }
    }



}
