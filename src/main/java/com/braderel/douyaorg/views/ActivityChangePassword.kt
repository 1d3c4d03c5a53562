/*
 * Validates the old, new and confirmation password fields, then posts the old and new passwords to
 * the USER resource's updatePassword action. On a success code, the token and expiry from the
 * response are saved into CustomConfig. The current user is then re-read, and the app restarts at
 * ActivityMain on a fresh task. Failure codes and errors show the server's msg in a toast. Each
 * request opens the loading state with loadStart, and both callbacks close it with loadEnd.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import org.json.JSONObject

class ActivityChangePassword : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        initUI()
    }

    private fun initUI() {
        SlideBack.create()
            .attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.bar_title).text = "修改密码"
        findViewById<Button>(R.id.btn_submit).setOnClickListener { submit() }
    }

    /**
     * Checks run in order and stop at the first failure: old empty, new empty, new shorter than 8
     * (a 7-character password is rejected), then new differing from confirm. An empty confirmation
     * field always fails the last check, because new is already known to be non-empty.
     */
    fun submit() {
        if (findViewById<EditText>(R.id.et_old_pwd).text.isNullOrEmpty()) {
            Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show()
            return
        }

        if (findViewById<EditText>(R.id.et_new_pwd).text.isNullOrEmpty()) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show()
            return
        }

        if (findViewById<EditText>(R.id.et_new_pwd).text.length < 8) {
            Toast.makeText(this, "密码长度不能少于8位数", Toast.LENGTH_SHORT).show()
            return
        }
        // Field texts are re-read from the views each time rather than cached, so the request
        // sends whatever the fields hold when the button is tapped.
        val newPwd = findViewById<EditText>(R.id.et_new_pwd).text.toString()
        val confirmPwd = findViewById<EditText>(R.id.et_confirm_pwd).text.toString()
        if (newPwd != confirmPwd) {
            Toast.makeText(this, "新密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show()
            return
        }

        loadStart()
        val api = api
        if (api != null) {
            api.doRESTRequest(
                POST,
                RESTResource.USER,
                action = "updatePassword",
                payload = JSONObject(mapOf(
                    "old_password" to findViewById<EditText>(R.id.et_old_pwd).text.toString(),
                    "new_password" to findViewById<EditText>(R.id.et_new_pwd).text.toString(),
                )),
                callback = object : ApiCallback<JSONObject>() {
                    // A success callback can still carry a non-success code, so the code field is
                    // checked before the data object is read.
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            Toast.makeText(this@ActivityChangePassword, "修改成功", Toast.LENGTH_SHORT).show()
                            // The response's data object must hold token and expire_time;
                            // getString/getInt throw if either is missing.
                            val accountInfo = resp.getJSONObject("data")
                            val config = CustomConfig.getInstance()
                            config.token = accountInfo.getString("token")
                            config.tokenExpireTime = accountInfo.getInt("expire_time")
                            // The new token is persisted before the user refresh and the
                            // navigation below, so both happen after the config is saved.
                            config.save()
                            getUserInfo()
                            // CLEAR_TASK together with NEW_TASK discards the existing back stack,
                            // so ActivityMain becomes the only activity in the task.
                            this@ActivityChangePassword.startActivity(
                                Intent(this@ActivityChangePassword, ActivityMain::class.java).setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            finish()
                        } else {
                            Toast.makeText(this@ActivityChangePassword,
                                resp.getString("msg"), Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onError(resp: JSONObject) {
                        loadEnd()
                        Toast.makeText(this@ActivityChangePassword,
                            resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }

    /**
     * Re-reads the current user through the api and ignores the result; only a failure is
     * surfaced, as a toast.
     */
    fun getUserInfo() {
        val api = api
        if (api != null) {
            api.readCurrentUser(true, object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                }

                override fun onError(resp: JSONObject) {
                    Toast.makeText(this@ActivityChangePassword, "获取用户信息失败", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
}
