/*
 * Shows a reward's detail page as an H5 page in a web view and turns requests sent by that page
 * into native screens and dialogs. getUrl builds the page address from the reward_id intent extra
 * and the stored token. handleH5Request maps each request's type string to an activity launch or a
 * dialog. The two give-up actions open ActivityRewardCancel with their own cancelType only after
 * the user confirms in a dialog. Bidding first checks that a user is logged in and that the user
 * is certified.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityWebViewBase
import com.braderel.douyaorg.componentview.CustomDialog
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.SystemUtil
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class ActivityWebViewReward : ActivityWebViewBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SlideBack.create().attachToActivity(this)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The same title is set both through the base helper and directly on the tv_title view.
        setWebViewTitle("悬赏详情")

        val tv_title = findViewById<TextView>(R.id.tv_title)
        tv_title.text = "悬赏详情"
    }
    override fun getContentViewId() = R.layout.activity_web_view

    /**
     * A null token becomes an empty token= parameter rather than the text null; for example,
     * reward_id 42 with token abc gives BASE_H5_SERVER/wechat/reward/42?token=abc.
     */
    override fun getUrl() = "${Constants.BASE_H5_SERVER}/wechat/reward/${intent.getStringExtra("reward_id")}?token=${CustomConfig.instance.token ?: ""}"

    override fun handleH5Request(obj: JSONObject) {
        // getString and getJSONObject throw JSONException if type or arguments is missing.
        // Arguments are read by position as item0 and item1, and an unknown type falls through the
        // when and does nothing.
        val type = obj.getString("type")
        val args = obj.getJSONObject("arguments")

        when(type){
            "rewardMakeDispute" -> startActivity<ActivityRewardCancel>(
                    "reward_id" to args.getString("item0"),
                    "cancelType" to "makeDispute"
            )
            "rewardGiveUpPerform" -> {
                // Cancel only dismisses the dialog, and the cancel screen opens only from the
                // confirm button, with cancelType cancelPerform.
                val builder = CustomDialog(this, R.layout.layout_common_alert)

                val tv_title = builder.findViewById<TextView>(R.id.tv_title)
                val tv_content = builder.findViewById<TextView>(R.id.tv_content)
                val tv_cancel = builder.findViewById<TextView>(R.id.btn_cancel)
                val tv_confirm = builder.findViewById<TextView>(R.id.btn_confirm)

                tv_title.text = "提示"
                tv_content.text = "请确认是否放弃当前正在实施中的悬赏项目？"
                tv_cancel.setOnClickListener { builder.dismiss() }

                tv_confirm.setOnClickListener {
                    builder.dismiss()

                    startActivity<ActivityRewardCancel>(
                            "reward_id" to args.getString("item0"),
                            "cancelType" to "cancelPerform"
                    )
                }

                builder.show()
                // Sized after show() so the layout applies to the shown window; the division comes
                // first, so a 1080 px screen gives 1080 / 4 * 3 = 810 px wide.
                builder.window?.setLayout(SystemUtil.getScreenWidth(this) / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            "eventReleaseForReward" -> startActivity<ActivityReleaseEvent>(
                    "reward_perform_id" to args.getString("item0")
            )
            "eventDetail" -> startActivity<ActivityWebViewEvent>(
                "event_id" to args.getString("item0")
            )
            "bidList" -> startActivity<ActivityBidList>(
                "reward_id" to args.getString("item0")
            )
            "showReason" -> showReason(args.getString("item0"), args.getString("item1"))
            "rewardBid" -> {
                // Without a logged-in user the request goes to login instead of bidding.
                if(CustomConfig.instance.currentUser == null){
                    startActivity<ActivityLogin>()
                }else{
                    // orEmpty turns a missing flag into an empty string, so only "1" opens
                    // bidding; "0" offers certification, and any other value just shows the same
                    // message as a toast.
                    when(CustomConfig.instance.currentUser?.getString("is_certification").orEmpty()){
                        "1" -> startActivity<ActivityBid>(
                            "reward_id" to args.getString("item0")
                        )
                        "0" -> alert {
                            messageResource = R.string.msg_confirm_to_cert_for_bid
                            positiveButton("去认证"){
                                startActivity<ActivityCertificationFirstStep>("type" to "certification")
                            }
                        }.show()
                        else -> toast(R.string.msg_confirm_to_cert_for_bid)
                    }
                }
            }
            "rewardGiveUpBid" -> {
                // Same confirmation pattern as giving up a perform, but the confirm button sends
                // cancelType cancelBid.
                val builder = CustomDialog(this, R.layout.layout_common_alert)

                val tv_title = builder.findViewById<TextView>(R.id.tv_title)
                val tv_content = builder.findViewById<TextView>(R.id.tv_content)
                val tv_cancel = builder.findViewById<TextView>(R.id.btn_cancel)
                val tv_confirm = builder.findViewById<TextView>(R.id.btn_confirm)

                tv_title.text = "提示"
                tv_content.text = "放弃后不能再参与此悬赏活动竞标"
                tv_cancel.setOnClickListener { builder.dismiss() }

                tv_confirm.setOnClickListener{
                    builder.dismiss()

                    startActivity<ActivityRewardCancel>(
                            "reward_id" to args.getString("item0"),
                            "cancelType" to "cancelBid"
                    )
                }

                builder.show()
                builder.window?.setLayout(SystemUtil.getScreenWidth(this) / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    /**
     * Shows a title and text supplied by the page in a one-button dialog, sized like the
     * confirmation dialogs.
     */
    private fun showReason(title: String, content: String){
        val builder = CustomDialog(this, R.layout.layout_alert_reason)

        val tv_title = builder.findViewById<TextView>(R.id.tv_title)
        val tv_message = builder.findViewById<TextView>(R.id.tv_content)
        val btn_confirm = builder.findViewById<Button>(R.id.btn_confirm)

        tv_title.text = title
        tv_message.text = content

        btn_confirm.setOnClickListener { builder.dismiss() }

        builder.show()
        builder.window?.setLayout(SystemUtil.getScreenWidth(this) / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
