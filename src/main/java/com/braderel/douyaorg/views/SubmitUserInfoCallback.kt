/*
 * Handles the response to a user-info submit from the second certification step. Loading ends on
 * both paths. A success code reloads the current user with ReloadFinishCallback, which closes the
 * activity, and shows a toast.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.jetbrains.anko.toast
import org.json.JSONObject

class SubmitUserInfoCallback(val activity: ActivityCertificationSecondStep) : ApiCallback<JSONObject>(){
    override fun onSuccess(resp: JSONObject) {
        activity.loadEnd()
        // Any code other than REQUEST_SUCCESS shows the server's msg instead.
        if(resp.getInt("code") == REQUEST_SUCCESS){
            activity.reloadCurrentUser(true,
                ReloadFinishCallback(this)
            )
            activity.toast("修改成功")
        }else{
            activity.toast(resp.getString("msg") ?: "未知错误")
        }
    }

    override fun onError(resp: JSONObject) {
        activity.toast(resp.getString("msg") ?: "未知错误")
        activity.loadEnd()
    }
}
