/*
 * Lets the user give a written reason for giving up a bid, giving up a task or asking for
 * intervention, then posts it to the reward endpoint. The "cancelType" intent extra picks both the
 * title and the action sent with the request, and "reward_id" names the reward. On a success code
 * the screen shows a toast, posts EventRefreshWebView on the default EventBus and closes;
 * otherwise it shows the server's message and stays open.
 */
package com.braderel.douyaorg.views

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshWebView
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import kotlinx.android.synthetic.main.activity_reward_cancel.*
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ActivityRewardCancel : ActivityBase() {

    /**
     * Set from the intent in initUI before the submit listener is attached, so submit sees that
     * value.
     */
    private var cancelType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_cancel)
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        cancelType = intent.getStringExtra("cancelType")

        left_back.setOnClickListener {
            this@ActivityRewardCancel.finish()
        }

        // Any other value leaves the title as the layout set it, but the request still sends
        // cancelType unchanged.
        when(cancelType) {
            "cancelBid"->{
                bar_title.text = "放弃竞标"
            }
            "cancelPerform"->{
                bar_title.text = "放弃任务"
            }
            "makeDispute"->{
                bar_title.text = "申请介入"
            }
        }

        submit_text.text = "提交"
        submit_text.setTextColor(Color.parseColor("#FF6969"))
        submit_text.setOnClickListener { submit() }



    }

    fun submit() {

        val content = ed_content.text
        // Only an empty field is rejected; text made only of spaces, such as " ", still passes.
        if (content == null || content.length == 0) {
            Toast.makeText(this, "请输入原因", Toast.LENGTH_SHORT).show()
            return
        }
        // Both callbacks below call loadEnd to end this loading state.
        this@ActivityRewardCancel.loadStart()

        val api = api
        if (api != null) {
            // cancelType goes with RESTResource.REWARD to choose the action, and the body carries
            // reward_id and the field's text as "reason".
            api.doRESTRequest(
                POST,
                RESTResource.REWARD,
                null,
                cancelType,
                null,
                JSONObject(
                    mapOf(
                        "reward_id" to intent.getStringExtra("reward_id"),
                        "reason" to ed_content.text.toString()
                    )
                ),
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        Log.d("ggg",resp.toString())
                        this@ActivityRewardCancel.loadEnd()
                        // Any code other than REQUEST_SUCCESS shows the server's "msg" and keeps
                        // the screen open so the user can edit and resend.
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            Toast.makeText(this@ActivityRewardCancel, "提交成功", Toast.LENGTH_SHORT)
                                .show()
                            // Tells subscribers to reload their web view before this screen
                            // closes.
                            EventBus.getDefault().post(EventRefreshWebView())
                            this@ActivityRewardCancel.finish()
                        } else {
                            Toast.makeText(
                                this@ActivityRewardCancel,
                                resp.getString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // Stops loading and shows the error's "msg", leaving the entered reason in
                    // place.
                    override fun onError(resp: JSONObject) {
                        this@ActivityRewardCancel.loadEnd()
                        Toast.makeText(
                            this@ActivityRewardCancel,
                            resp.getString("msg"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
        }
    }
}
