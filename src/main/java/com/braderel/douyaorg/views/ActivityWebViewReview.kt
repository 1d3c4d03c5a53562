/*
 * Shows an event's review page inside the shared web view activity and turns the page's requests
 * into native screens. onCreate sets up the zoom image preview loader, the slide-back gesture, the
 * back button and the title. getUrl builds the page address from the intent's event_id and the
 * stored token. handleH5Request reads each request's type and opens ActivityReleaseReview to add
 * or edit a review. callPhone opens the dialer for phone once CALL_PHONE is granted.
 */
package com.braderel.douyaorg.views

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.previewlibrary.ZoomMediaLoader
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityWebViewBase
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.ImagePreview.TestImageLoader
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import pub.devrel.easypermissions.AfterPermissionGranted

private const val REQUEST_CODE_PERMISSIONS = 200

class ActivityWebViewReview : ActivityWebViewBase() {
    private val perms = arrayOf(Manifest.permission.CALL_PHONE)
    /**
     * Put after "tel:" to form the dial Uri; it starts empty.
     */
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the zoom preview library the image loader it uses for previews from this page.
        ZoomMediaLoader.getInstance().init(TestImageLoader())
        SlideBack.create().attachToActivity(this)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // The web view title and the header TextView get the same text.
        setWebViewTitle("活动回顾")
        findViewById<TextView>(R.id.tv_title).text = "活动回顾"
    }

    override fun getUrl(): String {
        val instance = CustomConfig.getInstance()
        // A null token becomes empty, so the query ends in "?token=" and not "?token=null".
        val token = instance.token ?: ""
        // Example: event_id "12" and token "abc" give BASE_H5_SERVER +
        // "/wechat/event/review/12?token=abc".
        return Constants.BASE_H5_SERVER + "/wechat/event/review/" + intent.getStringExtra("event_id") + "?token=$token"
    }

    override fun handleH5Request(obj: JSONObject) {
        // org.json getString throws when "type" is missing. Any other type is ignored.
        when (obj.getString("type")) {
            "addReview" -> {
                startActivity<ActivityReleaseReview>(
                    "event_id" to obj.getJSONObject("arguments").getString("item0")
                )
            }
            "editReview" -> {
                // Both ids come from "arguments": item0 is the event and item1 the review being
                // edited.
                startActivity<ActivityReleaseReview>(
                    "event_id" to obj.getJSONObject("arguments").getString("item0"),
                    "event_review_id" to obj.getJSONObject("arguments").getString("item1")
                )
            }
        }
    }

    @AfterPermissionGranted(REQUEST_CODE_PERMISSIONS)
    private fun callPhone() {
        // If granted it dials at once. If not, it asks with the rationale message and waits for
        // the annotated callback.
        if (hasPermissions(*perms)) {
            // Have permission, do the thing!
            val intent = Intent()
            intent.action = Intent.ACTION_DIAL
            intent.data = Uri.parse("tel:$phone")
            startActivity(intent)
        } else {
            // Request one permission
            val msg = getString(R.string.msg_call_need_permission)
            requestPermissions(msg, REQUEST_CODE_PERMISSIONS, *perms)
        }
    }

    /**
     * The base activity inflates this layout.
     */
    override fun getContentViewId(): Int {
        return R.layout.activity_web_view
    }

}
