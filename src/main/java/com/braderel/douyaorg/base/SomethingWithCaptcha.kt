/*
 * Requests an SMS captcha for the phone number in a view and enforces a freeze before the next
 * request. applyCaptcha validates the number, posts it with captchaType to the REST endpoint and,
 * on success, stores a freeze deadline in CustomConfig. It then starts a countdown that reports
 * ticks and finish through the owner's callbacks. resetCaptchaCountDown clears the stored
 * deadline.
 */
package com.braderel.douyaorg.base

import android.os.CountDownTimer
import android.widget.TextView
import com.braderel.douyaorg.R
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.net.ApiCallback
import org.jetbrains.anko.toast
import org.json.JSONObject

interface SomethingWithCaptcha: SomethingWithRestApi, SomethingWithContext {

    val captchaType: String

    val refreshTimeMillis: Int
        get() = 60000

    val phoneNumInputView: TextView
    fun resetCaptchaCountDown() {
        val sharedCfg = CustomConfig.instance
        sharedCfg.smsFreezeUntil = 0
        sharedCfg.save()
    }
    fun applyCaptcha(callback: Callback) {
        val ctx = getOwnerContext()
        val mobile = phoneNumInputView.text.toString()
        // Accepts 11 digits starting with 1 whose second digit is 3–9; for example, 13812345678
        // passes and 12812345678 fails.
        if (!mobile.matches(Regex("^1[3456789]\\d{9}$"))) {
            ctx.toast(R.string.msg_invalid_phone_num)
            return
        }
        val rest = getApiREST()
        getAPI().doRESTRequest(
            rest.method, rest.name, null, rest.action, null, JSONObject(mapOf(
            "mobile" to mobile,
            "action" to captchaType,
        )), null, object: ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                // A "data" field, when present, goes to onDebugReceive; otherwise null is passed.
                if (resp.has("data")) {
                    onDebugReceive(resp.getString("data"))
                } else {
                    onDebugReceive(null)
                }
                ctx.toast(resp.getString("msg"))
                // success
                // save
                val sharedCfg = CustomConfig.instance
                // With the default 60000, a success at time t freezes requests until t + 60 s, and
                // saving keeps that deadline beyond this object.
                sharedCfg.smsFreezeUntil = System.currentTimeMillis() + refreshTimeMillis
                sharedCfg.save()
                callback.refreshTiming(startTimer())
            }
            override fun onError(resp: JSONObject) {
                ctx.toast(resp.getString("msg"))
            }

        })
    }
    fun onDebugReceive(debugCode: String?)
    fun onRefreshTimerFinish()

    fun onRefreshTimerTick(millisUntilFinished: Long)

    fun startTimer(): CountDownTimer {
        // The duration is the time left until the saved deadline, ticking every 1000 ms, so right
        // after a success it gives about 60 ticks.
        val timer = object : CountDownTimer(CustomConfig.instance.smsFreezeUntil -
                System.currentTimeMillis(), 1000){
            override fun onFinish() {
                onRefreshTimerFinish()
            }

            override fun onTick(millisUntilFinished: Long) {
                onRefreshTimerTick(millisUntilFinished)
            }

        }

        timer.start()
        return timer
    }

    interface Callback {
        /**
         * Receives the already started timer so the owner can keep or cancel it.
         */
        fun refreshTiming(timer: CountDownTimer)
    }
}
