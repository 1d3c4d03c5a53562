/*
 * Handles the server reply to a certification submit, ending the activity's loading state on both
 * paths. On success it shows a toast and reloads the current user, and only after that reload
 * posts a home refresh event and closes the screen. A failure code or an error response shows the
 * server's message.
 */
package com.braderel.douyaorg.views

import android.widget.Toast
import com.braderel.douyaorg.utils.EventMessage.EventHomePushMine
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import com.braderel.douyaorg.v2.base.interfaces.Callback
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class SubmitCertificationCallback(
    private val activity: ActivityCertificationFirstStep
) : ApiCallback<JSONObject>() {

    override fun onSuccess(resp: JSONObject) {
        activity.loadEnd()

        // Any code other than REQUEST_SUCCESS takes the failure branch, even though the request
        // itself succeeded.
        if (resp.getInt("code") == REQUEST_SUCCESS) {
            Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show()
            // The event and finish sit inside the callback, so they run only once the reload
            // reports back.
            activity.reloadCurrentUser(true, object: Callback {
                override fun call() {
                    EventBus.getDefault().post(EventHomePushMine())
                    activity.finish()
                }
            })
        } else {
            val msg = resp.getString("msg") ?: "未知错误"
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onError(resp: JSONObject) {
        val msg = resp.getString("msg") ?: "未知错误"
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        activity.loadEnd()
    }
}
