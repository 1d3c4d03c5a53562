/*
 * Signs the user in: it checks that both input fields are non-empty, then posts the username and
 * password to the user "login" REST action. On a success code it stores the returned token and
 * expiry in the shared CustomConfig instance and saves it, then fires several independent
 * follow-ups: reading the current user, posting EventRefreshHome, binding the push registration ID
 * and device model, fetching unread messages, and navigating onward. The base-class loadStart and
 * loadEnd bracket the login request. Navigation goes to an Intent passed in the "target" extra, or
 * to ActivityMain when there is none.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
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
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.jetbrains.anko.startActivity

class ActivityLogin : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        SlideBack.create().attachToActivity(this)

        left_back.setOnClickListener { finish() }

        submit_text.text = "注册账号"

        submit_text.setOnClickListener { startActivity<ActivityRegister>() }

        button_forget_pwd.setOnClickListener { startActivity<ActivityForgetPwd>() }

        // Fetched once here and captured by the click listener, so each login tap reuses the same
        // manager to hide the keyboard.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        login_button.setOnClickListener { //合法性校验
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            // Only a string that is exactly empty is rejected; input made only of spaces passes on
            // to the server.
            if (input_username.text.toString() == "") {
                Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (input_password.text.toString() == "") {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Each path out of the request's callbacks calls loadEnd, so the indicator started
            // here is cleared on success, on a failure code and on error.
            loadStart()
            api?.doRESTRequest(POST,
                RESTResource.USER,
                null,
                "login",
                null,
                JSONObject(
                    mapOf(
                        "username" to input_username.text.toString(),
                        "password" to input_password.text.toString()
                    )
                ),
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        // The server's own code field decides success, separately from the
                        // transport-level onSuccess/onError split.
                        val code = resp.getInt("code")
                        if (code == REQUEST_SUCCESS) {
                            val resData = resp.getJSONObject("data")
                            val instance = CustomConfig.instance
                            // The token must be stored and saved before getUserInfo and the other
                            // follow-ups run, since they issue their own authenticated requests.
                            instance.token = resData.getString("token")
                            instance.tokenExpireTime = resData.getInt("expire_time")
                            instance.save()
                            Toast.makeText(this@ActivityLogin, "登录成功", Toast.LENGTH_SHORT).show()
                            // Runs asynchronously: goTarget below starts the next screen straight
                            // away, and this activity is closed later by getUserInfo's success
                            // callback.
                            getUserInfo()
                            // 刷新首页
                            EventBus.getDefault().post(EventRefreshHome())
                            bindJPushID()
                            // 获取未读信息
                            MessageHelper.getUnread()
                            goTarget()
                        } else {
                            Toast.makeText(
                                this@ActivityLogin,
                                resp.getString("msg") ?: "未知错误",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onError(resp: JSONObject) {
                        Toast.makeText(
                            this@ActivityLogin,
                            resp.getString("msg") ?: "未知错误",
                            Toast.LENGTH_SHORT
                        ).show()
                        loadEnd()
                    }
                }
            )
        }
    }

    /**
     * Reads the current user and closes the login screen only when that read succeeds; on failure
     * it just shows a toast and leaves the screen open.
     */
    fun getUserInfo() {
        api?.readCurrentUser(true, object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                finish()
            }

            override fun onError(resp: JSONObject) {
                Toast.makeText(
                    this@ActivityLogin,
                    "获取用户信息失败",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Sends the push registration ID and device model to the user "bindJpushId" action, so this
     * account can be linked to the device for push messages.
     */
    private fun bindJPushID() {
        Log.d("ggg jpush_id", JPushInterface.getRegistrationID(this))
        Log.d("ggg device", SystemUtil.getSystemModel())
        api?.doRESTRequest(POST,
            RESTResource.USER,
            null,
            "bindJpushId",
            null,
            JSONObject(
                mapOf(
                    "jpush_id" to JPushInterface.getRegistrationID(this),
                    "device" to SystemUtil.getSystemModel()
                )
            ),
            null,
            object : ApiCallback<JSONObject>() {
                // A success code here only produces log output; a failure code shows the server's
                // msg text.
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    val code = resp.getInt("code")
                    if (code == REQUEST_SUCCESS) {
                        Log.d("ggg", "绑定极光推送成功")
                        Log.d("ggg", "极光推送id" + JPushInterface.getRegistrationID(this@ActivityLogin))
                        Log.d("ggg", "设备型号" + SystemUtil.getSystemModel())
                    } else {
                        Toast.makeText(
                            this@ActivityLogin,
                            resp.getString("msg") ?: "未知错误",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    Toast.makeText(
                        this@ActivityLogin,
                        resp.getString("msg") ?: "未知错误",
                        Toast.LENGTH_SHORT
                    ).show()
                    loadEnd()
                }
            }
        )
    }

    /**
     * Chooses the next screen. For example, a caller that put an Intent for some detail screen
     * under "target" gets that screen after login, while a caller without the extra gets
     * ActivityMain.
     */
    private fun goTarget() {
        val bundle = intent.extras
        val target = bundle?.get("target")
        if (target != null) {
            // The extra must be an Intent; any other type stored under "target" makes this cast
            // throw.
            startActivity(target as Intent)
        } else {
            startActivity<ActivityMain>()
        }
    }
}
