/*
 * Fire-and-forget: getUnread returns at once and the count changes later in the network callback.
 * A failed or non-success response keeps the last value.
 */
package com.braderel.douyaorg.utils.Message

import com.braderel.douyaorg.base.App
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.json.JSONObject

/**
 * Refreshes the number of unread system messages (POST message/getUnread/) when a token is
 * stored, and keeps it in [unread] for the home tab's dot.
 */
object MessageHelper {
    /**
     * Volatile, so a write from the callback is seen by readers on any thread.
     */
    @Volatile
    var unread: Int = 0
        private set

    @JvmStatic
    fun getUnread() {
        if (CustomConfig.instance.token.isNullOrEmpty()) return
        // No request is made without a stored token or an App instance.
        val api = (App.getMcontext() as? App)?.api ?: return
        api.doRESTRequest(POST, RESTResource.MESSAGE, action = "getUnread", callback = object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                if (resp.optInt("code") == REQUEST_SUCCESS) unread = resp.optInt("data")
            }

            override fun onError(resp: JSONObject) {}
        })
    }
}
