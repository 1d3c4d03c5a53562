/*
 * Shows an organisation-certification status screen chosen by the integer "status" intent extra,
 * with a different icon, tip text and button for each known value. Only the rejected state (-2)
 * calls the server, posting the "lastForCertification" action on the USER resource to fill in the
 * rejection reason. The submit button opens ActivityCertificationFirstStep for the not-submitted
 * and rejected states. The screen registers with the default EventBus in onCreate and unregisters
 * in onDestroy; while registered, an EventHomePushMine event closes it.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventHomePushMine
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class ActivityCertificationTips : ActivityBase() {

    //未认证0 审核中-1 未通过-2
    private var status: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_certification_tips)

        initUI()

        // Registration comes after initUI so the screen is built before any event can close it; it
        // is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    private fun initUI() {

        SlideBack.create().attachToActivity(this)

        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.bar_title).text = "机构认证"

        // A missing extra falls back to 0, so the screen opens in the not-submitted state.
        status = intent.getIntExtra("status", 0)

        when (status) {
            0 -> {
                findViewById<ImageView>(R.id.icon).setImageResource(R.mipmap.ic_certification1)
                findViewById<TextView>(R.id.tips1).text = "请提交资料后可获取"
                findViewById<TextView>(R.id.tips2).text = "发布悬赏任务权限!"
                findViewById<Button>(R.id.btn_submit).text = "去认证"

            }

            -1 -> {
                findViewById<ImageView>(R.id.icon).setImageResource(R.mipmap.ic_certification2)
                findViewById<TextView>(R.id.tips1).text = "资料提交正在审核中"
                findViewById<TextView>(R.id.tips2).text = "请稍等..."

                // With the button hidden, its click handler cannot fire in the under-review state.
                findViewById<Button>(R.id.btn_submit).visibility = View.GONE
            }

            -2 -> {
                findViewById<ImageView>(R.id.icon).setImageResource(R.mipmap.ic_certification3)
                findViewById<TextView>(R.id.tips1).text = "资料审核不通过"
                findViewById<Button>(R.id.btn_submit).text = "修改审核资料"

                //获取不通过原因

                api?.doRESTRequest(
                    method = POST,
                    resource = RESTResource.USER,
                    action = "lastForCertification",
                    callback = object : ApiCallback<JSONObject>() {
                        // Until this reply arrives, tips2 keeps the text from the layout; on a
                        // success code it shows the server's approval_result.
                        override fun onSuccess(resp: JSONObject) {
                            loadEnd()

                            val code = resp.getInt("code")
                            if (code == REQUEST_SUCCESS) {
                                val data = resp.getJSONObject("data")
                                findViewById<TextView>(R.id.tips2).text = data.getString("approval_result")
                            } else {
                                toast(resp.getString("msg") ?: "未知错误")
                            }
                        }

                        override fun onError(resp: JSONObject) {
                            toast(resp.getString("msg") ?: "未知错误")
                            loadEnd()
                        }

                    }
                )
            }

        }

        // For 0 the first step opens with no extras; for -2 it gets "type" to "detail".
        findViewById<Button>(R.id.btn_submit).setOnClickListener {

            when (status) {
                0 -> startActivity<ActivityCertificationFirstStep>()
                -2 -> startActivity<ActivityCertificationFirstStep>("type" to "detail")
            }
        }
    }

    @Subscribe
    fun onEventReceive(event: EventHomePushMine) {
        finish()
    }

    override fun onDestroy() {
        // Unregistering here stops events from reaching an activity that is being destroyed.
        EventBus.getDefault().unregister(this)

        super.onDestroy()
    }

}
