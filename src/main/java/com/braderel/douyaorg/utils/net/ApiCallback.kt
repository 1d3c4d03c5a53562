package com.braderel.douyaorg.utils.net

import com.android.volley.Response
import com.android.volley.VolleyError
import com.braderel.douyaorg.configs.SysConstants
import com.braderel.douyaorg.utils.EventMessage.EventTokenInvalid

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.json.JSONObject

/**
 * Volley success and error listener in one. Subclasses get onSuccess with the raw response, or
 * onError with a JSONObject that always has at least a "msg" key when no HTTP reply was received.
 */
abstract class ApiCallback<T>: Response.Listener<T>, Response.ErrorListener, AnkoLogger {


    abstract fun onSuccess(resp: T)
    abstract fun onError(resp: JSONObject)

    override fun onResponse(response: T) {
        // Non-JSONObject responses (String, JSONArray) fail the cast and go straight to onSuccess,
        // which is called once whatever it throws.
        val jsonObj = response as? JSONObject
        // A JSONObject with code 50100 never reaches onSuccess. An EventTokenInvalid is posted
        // on the default EventBus instead.
        if (jsonObj != null && jsonObj.has("code") && jsonObj.optInt("code") == TOKEN_INVALID)
            EventBus.getDefault().post(EventTokenInvalid())
        else
            onSuccess(response)

    }

    override fun onErrorResponse(error: VolleyError) {
        // With no networkResponse there was no HTTP reply. The fixed message is chosen by the
        // HAS_NETWORK flag kept by NetStatusBroadcastReceiver.
        if (error.networkResponse == null) {
            error("http error: ",error)
            if(!SysConstants.HAS_NETWORK)
                onError(JSONObject(mapOf("msg" to "网络异常，请检查网络设置")))
            else
                onError(JSONObject(mapOf("msg" to "服务器异常，请稍后再试")))
        } else onError(try {
            // An error body that parses as JSON is passed on unchanged. Otherwise the status code
            // and raw bytes are wrapped below. Either way onError is called once.
            JSONObject(String(error.networkResponse.data))
        } catch (e: Exception) {
            val str: String = String(error.networkResponse.data)
            error(str)
            JSONObject(
                    mapOf(
                    "msg" to "服务器异常, 请稍后再试",
                    "statusCode" to error.networkResponse.statusCode,
                    "data" to error.networkResponse.data
                    )
            )
        })

    }


}
