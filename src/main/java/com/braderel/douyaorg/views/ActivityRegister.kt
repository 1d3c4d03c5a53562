/*
 * Lets a user register an organisation account. The register button checks the form fields in a
 * fixed order and stops at the first one that fails, showing a toast. If all pass, it posts the
 * fields to the register action of the user resource. On a success code, the returned token and
 * expiry go into the shared CustomConfig, and then the current user is reloaded, the home list is
 * told to refresh, the push registration ID is bound and unread messages are fetched. After that
 * the success screen opens and this form closes; any other code or an error shows the server's msg
 * text.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshHome
import com.braderel.douyaorg.utils.Message.MessageHelper
import com.braderel.douyaorg.utils.StringUtil
import com.braderel.douyaorg.utils.SystemUtil
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class ActivityRegister : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // 设置右滑动退出
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            this.finish()
        }
        findViewById<TextView>(R.id.bar_title).text = "注册组织账号"

        // 注册
        findViewById<TextView>(R.id.button_register).setOnClickListener {
            // Each check returns early with its own toast, so only the first problem is reported;
            // the email is checked for emptiness before its format is checked.
            if (findViewById<EditText>(R.id.input_org_mail).text.toString() == "") {
                toast("请输入邮箱")
                return@setOnClickListener
            }
            if (!StringUtil.isEmail(findViewById<EditText>(R.id.input_org_mail).text.toString())) {
                toast("邮箱格式不符合")
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.input_username).text.toString() == "") {
                toast("请输入账号")
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.input_password).text.toString() == "") {
                toast("请输入密码")
                return@setOnClickListener
            }
            // Lengths count characters of the raw text: a 5-character username such as abc12 is
            // rejected here while a 6-character one passes, and the password needs at least 8
            // characters.
            if (findViewById<EditText>(R.id.input_username).text.toString().length < 6) {
                toast("请输入至少6位英文或数字")
                return@setOnClickListener
            }
            if (findViewById<EditText>(R.id.input_password).text.toString().length < 8) {
                toast("请输入8位数以上密码")
                return@setOnClickListener
            }
            // The confirm field is only checked for being non-empty here; its value is sent to the
            // server alongside the password.
            if (findViewById<EditText>(R.id.input_confirm_password).text.toString() == "") {
                toast("请输入确认密码")
                return@setOnClickListener
            }
            // loadStart is paired with the loadEnd calls in both callbacks below.
            loadStart()
            // The field values are read again at send time and sent as a JSON body; no request is
            // made when api is null.
            api?.doRESTRequest(
                POST,
                RESTResource.USER,
                null,
                "register",
                payload = JSONObject(mapOf(
                    "username" to findViewById<EditText>(R.id.input_username).text.toString(),
                    "password" to findViewById<EditText>(R.id.input_password).text.toString(),
                    "confirm_password" to findViewById<EditText>(R.id.input_confirm_password).text.toString(),
                    "org_mail" to findViewById<EditText>(R.id.input_org_mail).text.toString()
                )),
                callback = object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        // Only a code equal to REQUEST_SUCCESS counts as success; any other code
                        // shows the server's msg and leaves the user on the form.
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            val data = resp.getJSONObject("data")
                            // The token and its expiry are written and saved before any of the
                            // follow-up requests below are started.
                            CustomConfig.instance.apply {
                                this.token = data.getString("token")
                                this.tokenExpireTime = data.getInt("expire_time")
                                this.save()
                            }
                            getUserInfo()
                            // 刷新主页面列表
                            EventBus.getDefault().post(EventRefreshHome())
                            bindJPushID()
                            // 获取最新消息
                            MessageHelper.getUnread()
                            startActivity<ActivityRegisterSuccess>()
                            // This form is closed once the success screen has been started.
                            finish()
                        } else {
                            toast(resp.getString("msg") ?: "未知错误")
                        }
                    }

                    // A failed request shows the server's msg and ends the loading state.
                    override fun onError(resp: JSONObject) {
                        toast(resp.getString("msg") ?: "未知错误")
                        loadEnd()
                    }
                }
            )
        }
    }


    /**
     * Forces a fresh read of the current user; the result is not used here, and only a failure is
     * reported with a toast.
     */
    fun getUserInfo() {
        api?.readCurrentUser(
            forceReload = true,
            callback = object : ApiCallback<JSONObject>() {
                override fun onError(resp: JSONObject) {
                    toast("获取用户信息失败")
                }

                override fun onSuccess(resp: JSONObject) {
                }
            }
        )
    }

    /**
     * Sends this device's push registration ID and model name to the bindJpushId action of the
     * user resource; a success is only written to the log.
     */
    fun bindJPushID() {
        api?.doRESTRequest(
            POST,
            RESTResource.USER,
            null,
            "bindJpushId",
            payload = JSONObject(mapOf(
                "jpush_id" to JPushInterface.getRegistrationID(this),
                "device" to SystemUtil.getSystemModel()
            )),
            callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        Log.d("ggg","绑定极光推送成功")
                        Log.d("ggg","极光推送id${JPushInterface.getRegistrationID(this@ActivityRegister)}")
                        Log.d("ggg","设备型号${SystemUtil.getSystemModel()}")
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
