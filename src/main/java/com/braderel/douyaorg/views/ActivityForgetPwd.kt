/*
 * Drives a password-reset screen for an organisation mail account: the user asks for a
 * verification code by mail, then submits mail, code and new password. Both actions use the
 * inherited api request helper and wrap the request in loadStart and loadEnd. A successful reset
 * stores the returned token and expiry on the CustomConfig singleton, then starts user-info,
 * push-binding and unread-message requests, posts a home refresh event and restarts the app at
 * ActivityMain in a fresh task.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.jpush.android.api.JPushInterface

import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshHome
import com.braderel.douyaorg.utils.Message.MessageHelper
import com.braderel.douyaorg.utils.SystemUtil
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class ActivityForgetPwd : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        // Attaches the slide-back gesture to this activity; the back arrow below closes the screen
        // the same way by calling finish.
        SlideBack.create().attachToActivity(this)

        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }
        val nextButton = findViewById<Button>(R.id.button_vcode)
        //根据输入的内容改变按钮状态
        this.findViewById<EditText>(R.id.input_org_mail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p: Editable?) {}

            override fun beforeTextChanged(p: CharSequence?, start: Int, count: Int, after: Int) {}

            // Only empty versus non-empty matters, so a single space already enables the code
            // button and turns it pink; clearing the field disables it and turns it grey.
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (sequence.toString() != "") {
                    this@ActivityForgetPwd.findViewById<Button>(R.id.button_vcode).isClickable = true
                    this@ActivityForgetPwd.findViewById<Button>(R.id.button_vcode).setBackgroundResource(R.drawable.active_radius50_pink_style)
                } else {
                    this@ActivityForgetPwd.findViewById<Button>(R.id.button_vcode).isClickable = false
                    this@ActivityForgetPwd.findViewById<Button>(R.id.button_vcode).setBackgroundResource(R.drawable.active_radius50_grey_style)
                }
            }

        })

        // Android's setOnClickListener also marks the view clickable, which is why clickability is
        // set back to false after this registration. The empty check below repeats the watcher's
        // rule in case the listener still fires.
        findViewById<Button>(R.id.button_vcode).setOnClickListener {
            if (findViewById<EditText>(R.id.input_org_mail).text.toString() == "") {
                Toast.makeText(this, "请输入组织邮箱", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            loadStart()
            // The mail text goes in the map argument under the key email, while resetPassword
            // later sends the same field under org_mail.
            api?.doRESTRequest(
                    POST,
                    RESTResource.USER,
                    null,
                    "getVcodeByEmail",
                    mutableMapOf("email" to findViewById<EditText>(R.id.input_org_mail).text.toString()),
                    null,
                    null,
                    object : ApiCallback<JSONObject>() {
                        override fun onSuccess(resp: JSONObject) {
                            loadEnd()
                            // A delivered response can still carry a failure code; only
                            // REQUEST_SUCCESS counts as sent, and any other code shows the
                            // server's msg text.
                            if (resp.getInt("code") == REQUEST_SUCCESS) {
                                Toast.makeText(this@ActivityForgetPwd, "验证码已发送到组织邮箱，请查收", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this@ActivityForgetPwd, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Both callbacks call loadEnd, so the indicator started by loadStart is
                        // stopped whether the request succeeds or fails.
                        override fun onError(resp: JSONObject) {
                            Toast.makeText(this@ActivityForgetPwd, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
                            loadEnd()
                        }
                    }
            )

        }
        // The code button starts inactive and grey. The watcher above switches it with the mail
        // field's content.
        nextButton.isClickable = false



        // Fields are checked in screen order (mail, code, new password); the first empty one shows
        // its own toast and no request is made, so a blank mail is reported even when the other
        // two are also empty.
        findViewById<TextView>(R.id.button_submit).setOnClickListener {
            if (findViewById<EditText>(R.id.input_org_mail).text.toString() == "") {
                Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.input_vcode).text.toString() == "") {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.input_reset_password).text.toString() == "") {
                Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            loadStart()
            // The three values are read from the fields at click time and sent in the map argument
            // under reset_password, org_mail and vcode.
            api?.doRESTRequest(
                    POST,
                    RESTResource.USER,
                    null,
                    "resetPassword",
                    mutableMapOf("reset_password" to findViewById<EditText>(R.id.input_reset_password).text.toString(),
                            "org_mail" to findViewById<EditText>(R.id.input_org_mail).text.toString(),
                            "vcode" to findViewById<EditText>(R.id.input_vcode).text.toString()),
                    null,
                    null,
                    object : ApiCallback<JSONObject>() {
                        override fun onSuccess(resp: JSONObject) {
                            loadEnd()
                            if (resp.getInt("code") == REQUEST_SUCCESS) {
                                Toast.makeText(this@ActivityForgetPwd, "您已重置密码成功", Toast.LENGTH_SHORT).show()

                                // On code 20000 the response must contain data.token and
                                // data.expire_time. org.json throws if any of these keys is missing.
                                var data = resp.getJSONObject("data")

                                // The token and its expiry are written to the config and save is
                                // called before the follow-up requests below are started.
                                var config = CustomConfig.instance
                                config.token = data.getString("token")
                                config.tokenExpireTime = data.getInt("expire_time")
                                config.save()

                                // User info, push binding and unread messages each start their own
                                // request here; this method does not wait for any of them before
                                // opening the main screen.
                                getUserInfo()

                                // Listeners of EventRefreshHome on the default bus are told to
                                // reload the home content after the account change.
                                EventBus.getDefault().post(EventRefreshHome())

                                bindJPushID()

                                // 获取消息
                                MessageHelper.getUnread()

                                // 清空任务栈并打开主页
                                val intent = Intent(intentFor<ActivityMain>()).apply {
                                    // Assigning flags replaces any flags the intentFor intent
                                    // already had; CLEAR_TASK takes effect only with NEW_TASK, so
                                    // together they drop the current task's activities and start
                                    // ActivityMain as its root.
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                startActivity(intent)

                                // Finishing here removes this screen even if the clear-task launch
                                // leaves it briefly alive.
                                finish()

                            } else {
                                Toast.makeText(this@ActivityForgetPwd, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onError(resp: JSONObject) {
                            Toast.makeText(this@ActivityForgetPwd, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
                            loadEnd()
                        }
                    }
            )
        }
    }

    /**
     * Reloads the current user with the flag set to true; the success result is not used here, and
     * only a failure is shown, as a fixed toast.
     */
    fun getUserInfo(){
        api?.readCurrentUser(true, object : ApiCallback<JSONObject>() {
            override fun onError(resp: JSONObject) {
                Toast.makeText(this@ActivityForgetPwd, "获取用户信息失败", Toast.LENGTH_SHORT).show()
            }
            override fun onSuccess(resp: JSONObject) {
            }

        })
    }

    // 绑定极光推送
    internal fun bindJPushID(){
        // The registration ID from JPush and the device model are sent in the JSON body argument,
        // not in the map argument used by the other requests.
        api?.doRESTRequest(
                POST,
                RESTResource.USER,
                null,
                "bindJpushId",
                null,
                JSONObject(mapOf("jpush_id" to JPushInterface.getRegistrationID(this),
                        "device" to SystemUtil.getSystemModel()
                )),
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        // On success the registration ID and model are only written to the debug
                        // log under tag ggg; a non-success code shows the server's msg instead.
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            Log.d("ggg","绑定极光推送成功")
                            Log.d("ggg","极光推送id"+JPushInterface.getRegistrationID(this@ActivityForgetPwd))
                            Log.d("ggg","设备型号"+SystemUtil.getSystemModel())
                        } else {
                            Toast.makeText(this@ActivityForgetPwd, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
                        }
                    }

                    // As in the other callbacks, loadEnd runs on error as well as on success.
                    override fun onError(resp: JSONObject) {
                        Toast.makeText(this@ActivityForgetPwd, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
                        loadEnd()
                    }
                }
        )
    }

}
