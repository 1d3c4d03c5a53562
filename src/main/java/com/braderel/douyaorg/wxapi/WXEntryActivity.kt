/*
 * Receives WeChat SDK callbacks: onCreate builds an IWXAPI for the configured app id and passes it
 * the launching intent, and the SDK calls back onReq or onResp.
 */
package com.braderel.douyaorg.wxapi

import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.Constants

class WXEntryActivity : ActivityBase(), IWXAPIEventHandler {

    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, true)
        // This call must come after wxApi is created, because it sends the intent back to this
        // handler.
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
        Log.d("ggg", "$baseReq")
    }

    override fun onResp(baseResp: BaseResp?) {
        // The response to a share (send message) request
        if (baseResp?.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)  {
            // Other error codes are not logged, but the activity still finishes below.
            when(baseResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> Log.d("ggg", "分享成功")
                BaseResp.ErrCode.ERR_USER_CANCEL -> Log.d("ggg", "取消分享")
            }
            // Only send-message responses close this screen; other response types leave it open.
            finish()
        }
    }
}
