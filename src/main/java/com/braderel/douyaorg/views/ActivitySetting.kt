/*
 * Settings screen that sends the user to change password (or to login when nobody is signed in),
 * About and Feedback, and that logs out. Whether a user is signed in is read from
 * CustomConfig.instance.currentUser, both when the screen is built and on every resume. The logout
 * button is hidden when no user is set. Logging out calls the server first and clears the local
 * session only when the response code is REQUEST_SUCCESS. After that it posts EventRefreshHome and
 * replaces this screen with the login screen.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import cn.jpush.android.api.JPushInterface
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshHome
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ActivitySetting : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        initUI()
    }

    /**
     * This check runs every time the screen returns to the foreground, so a session cleared while
     * another screen was on top also hides the button. Nothing here makes the button visible
     * again.
     */
    override fun onResume() {
        super.onResume()

        // 如果没登录用户，去掉退出登录按钮
        if (CustomConfig.instance.currentUser == null) {
            val btnLogout = findViewById<Button>(R.id.btn_logout)
            btnLogout.visibility = View.GONE
        }
    }

    private fun initUI() {
        // Lets a swipe gesture close the screen, like the back arrow below.
        SlideBack.create().attachToActivity(this)

        // 返回按钮
        val leftBack = findViewById<ImageView>(R.id.left_back)
        leftBack.setOnClickListener { finish() }

        val barTitle = findViewById<TextView>(R.id.bar_title)
        barTitle.text = "设置"

        // 如果没登录用户，去掉退出登录按钮
        if (CustomConfig.instance.currentUser == null) {
            val btnLogout = findViewById<Button>(R.id.btn_logout)
            btnLogout.visibility = View.GONE
        }

        val rlPassword = findViewById<RelativeLayout>(R.id.rl_password)
        // The signed-in check runs on each click, not once at setup, so the target follows the
        // current session.
        rlPassword.setOnClickListener {
            if (CustomConfig.instance.currentUser == null) {
                val intent = Intent(this, ActivityLogin::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, ActivityChangePassword::class.java)
                startActivity(intent)
            }
        }

        val rlAbout = findViewById<RelativeLayout>(R.id.rl_about)
        rlAbout.setOnClickListener {
            val intent = Intent(this, ActivityAbout::class.java)
            startActivity(intent)
        }

        val rlFeedback = findViewById<RelativeLayout>(R.id.rl_feedback)
        rlFeedback.setOnClickListener {
            val intent = Intent(this, ActivityFeedback::class.java)
            startActivity(intent)
        }

        val btnLogout = findViewById<Button>(R.id.btn_logout)
        btnLogout.setOnClickListener {
            logout()
        }
    }

    /**
     * Sends this device's JPush registration ID as "jpush_id" in a POST to the USER resource with
     * the "logout" action. loadStart and loadEnd bracket the request, and both callbacks end the
     * loading state before anything else.
     */
    fun logout() {
        val params = JSONObject(mapOf("jpush_id" to JPushInterface.getRegistrationID(this)))
        loadStart()
        api?.doRESTRequest(POST, RESTResource.USER, null, "logout", null, params,
                null, object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                loadEnd()
                if (resp.getInt("code") == REQUEST_SUCCESS) {
                    // 清空登录内容并保存
                    val toast = Toast.makeText(this@ActivitySetting, "已退出", Toast.LENGTH_SHORT)
                    toast.show()

                    // The user, token and expiry are cleared and saved before EventRefreshHome is
                    // posted, so a subscriber reading CustomConfig on delivery finds no user.
                    CustomConfig.instance.currentUser = null
                    CustomConfig.instance.token = null
                    CustomConfig.instance.tokenExpireTime = 0
                    CustomConfig.instance.save()

                    EventBus.getDefault().post(EventRefreshHome())

                    val intent = Intent(this@ActivitySetting, ActivityLogin::class.java)
                    startActivity(intent)
                    // Finishing keeps this settings screen out of the back stack behind the login
                    // screen.
                    finish()
                } else {
                    // A failure code from the server keeps the session and shows the server's
                    // "msg" text.
                    val toast = Toast.makeText(this@ActivitySetting, resp.getString("msg"),
                            Toast.LENGTH_SHORT)
                    toast.show()
                }
            }

            override fun onError(resp: JSONObject) {
                loadEnd()
                val toast = Toast.makeText(this@ActivitySetting, resp.getString("msg"), Toast.LENGTH_SHORT)
                toast.show()
            }
        })
    }
}
