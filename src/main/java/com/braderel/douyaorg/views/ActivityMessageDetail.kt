/*
 * Shows one system message, fetched from the server with the "message_id" extra, and may offer a
 * follow-up button that depends on which module the message came from. onCreate sets the layout
 * and calls initUI, which wires up three back paths and then starts loadData. On success, loadData
 * fills the text views and passes the response's data object to handleDetailBtn. All three back
 * paths (system back, swipe and the toolbar arrow) repeat the same navigation, so they must be
 * changed together.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Request
import com.qincis.slideback.OnSlide
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.Message.MessageHelper
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import com.braderel.douyaorg.v2.base.interfaces.Callback

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class ActivityMessageDetail : ActivityBase() {

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing ActivityMessage to the front and drops the
     * activities above it, instead of stacking a new list screen; finish() then removes this
     * screen. super.onBackPressed() is never called, so the default back handling does not run.
     */
    override fun onBackPressed() {
        val backIntent = Intent(intentFor<ActivityMessage>())
        backIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(backIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)
        initUI()
    }

    private fun initUI() {

        // The swipe-back gesture runs the same navigation as onBackPressed.
        SlideBack.create().onSlide(object : OnSlide{
            override fun onSlideBack() {
                val backIntent = Intent(intentFor<ActivityMessage>())
                backIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(backIntent)
                finish()
            }
        }).attachToActivity(this)

        // The toolbar arrow repeats the same navigation as well.
        val btnBack: ImageView = findViewById(R.id.left_back)
        btnBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val backIntent = Intent(intentFor<ActivityMessage>())
                backIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(backIntent)
                finish()
            }
        })

        val tvTitle: TextView = findViewById(R.id.bar_title)
        tvTitle.text = "系统消息"

        loadData()
    }

    private fun loadData() {
        // The message id from the launching intent is the only field in the request body.
        val params = mapOf(
            "message_id" to intent.getStringExtra("message_id")
        )
        // loadEnd is the first call in both onSuccess and onError, so the loading state started
        // here is cleared whichever callback the request reaches.
        loadStart()
        api?.doRESTRequest(Request.Method.POST, RESTResource.MESSAGE, action = "getDetail",
            payload = JSONObject(params), callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    Log.d("ggg", resp.toString())
                    // A response that reaches onSuccess still counts as a failure unless its code
                    // equals REQUEST_SUCCESS; in that case the server's "msg" is shown as a toast
                    // and the text views are left unfilled.
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        val data = resp.getJSONObject("data")
                        findViewById<TextView>(R.id.tv_title).text = data.getString("title")
                        findViewById<TextView>(R.id.tv_time).text = data.getString("create_time")
                        findViewById<TextView>(R.id.tv_content).text = data.getString("content")
                        // from_module picks the button behaviour. The whole data object is passed
                        // along because the event and reward buttons read module_relation_id from
                        // it when clicked.
                        val moduleType = data.getString("from_module")
                        handleDetailBtn(moduleType, data)
                        // This runs only after a successful load.
                        MessageHelper.getUnread()
                    } else {
                        Toast.makeText(this@ActivityMessageDetail, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(this@ActivityMessageDetail, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Only three of the four listed values touch btn_detail. "register" and any unlisted value
     * leave it alone, so the button keeps whatever visibility the layout gives it.
     */
    private fun handleDetailBtn(moduleType: String, data: JSONObject) {
        when (moduleType) {
            "authentication" -> {
                findViewById<Button>(R.id.btn_detail).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_detail).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The status is read from CustomConfig.instance.currentUser inside the
                        // callback given to reloadCurrentUser, so the routing happens when that
                        // method invokes call().
                        reloadCurrentUser(true, object : Callback {
                            override fun call() {
                                // "-3", "1" and "2" open the overview with cert_fail, cert_success
                                // and cert_again. "-2", "-1" and "0" open the tips screen with the
                                // same number as an Int extra. A null user or any other value
                                // shows a toast that points to the organisation certification page
                                // under "My".
                                when (CustomConfig.instance.currentUser?.getString("is_certification")) {
                                    "-3" -> {
                                        startActivity<ActivityCertificationOverview>("cert_status" to "cert_fail")
                                    }
                                    "-2" -> {
                                        startActivity<ActivityCertificationTips>("status" to -2)
                                    }
                                    "-1" -> {
                                        startActivity<ActivityCertificationTips>("status" to -1)
                                    }
                                    "0" -> {
                                        startActivity<ActivityCertificationTips>("status" to 0)
                                    }
                                    "1" -> {
                                        startActivity<ActivityCertificationOverview>("cert_status" to "cert_success")
                                    }
                                    "2" -> {
                                        startActivity<ActivityCertificationOverview>("cert_status" to "cert_again")
                                    }
                                    else -> {
                                        Toast.makeText(this@ActivityMessageDetail, "请到\"首页\"-\"我的\"-\"组织认证\"查看详情", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        })
                    }
                })
            }
            "register" -> {

            }
            "event" -> {
                findViewById<Button>(R.id.btn_detail).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_detail).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // module_relation_id is read at click time rather than when the listener
                        // is set, so a response without that key fails only when the button is
                        // tapped.
                        startActivity<ActivityWebViewEvent>("event_id" to data.getString("module_relation_id"))
                    }
                })
            }
            "reward" -> {
                findViewById<Button>(R.id.btn_detail).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_detail).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The reward button reads module_relation_id at click time in the same
                        // way.
                        startActivity<ActivityWebViewReward>("reward_id" to data.getString("module_relation_id"))
                    }
                })
            }
        }

    }

}
