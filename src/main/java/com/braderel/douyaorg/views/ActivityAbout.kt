/*
 * Shows an about screen with the app version, links to the service agreement and privacy policy,
 * and text fetched from the server. onCreate sets the layout, then initUI wires the back button
 * and swipe-back, fills the static labels and starts one POST to the HOME resource. Its callback
 * writes the response data into tv_content when code equals REQUEST_SUCCESS. Otherwise it shows
 * the server message as a short toast.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class ActivityAbout : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        initUI()
    }
    private fun initUI(){
        SlideBack.create().attachToActivity(this)

        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.bar_title).text = "关于示例"
        // The version name comes from this app's own package info, and flags 0 requests no extra
        // fields.
        findViewById<TextView>(R.id.tv_version).text = "Version " + packageManager.getPackageInfo(packageName,0).versionName
        findViewById<TextView>(R.id.tv_service).setOnClickListener {
            // Both links open the same web activity, passing the page address under the "url"
            // extra.
            startActivity<ActivityWebViewCommon>("url" to Constants.URL_SERVICE_AGREEMENT)
        }
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener {
            startActivity<ActivityWebViewCommon>("url" to Constants.URL_PRIVACY_POLICY)
        }
        // If api returns null, no request is made and tv_content keeps its layout text.
        api?.doRESTRequest(POST, RESTResource.HOME,null,"getAboutYifan",null,null,null,object:
            ApiCallback<JSONObject>(){
            override fun onSuccess(resp: JSONObject) {
                // A non-success code leaves tv_content unchanged.
                if(resp.getInt("code") == REQUEST_SUCCESS){
                    findViewById<TextView>(R.id.tv_content).text = resp.getString("data")
                }else{
                    Toast.makeText(this@ActivityAbout,resp.getString("msg")?:"未知错误",Toast.LENGTH_SHORT).show()
                }
            }
            override fun onError(resp: JSONObject) {
                // Error responses are reported the same way as non-success codes.
                Toast.makeText(this@ActivityAbout,resp.getString("msg")?:"未知错误",Toast.LENGTH_SHORT).show()
            }

        })
    }
}
