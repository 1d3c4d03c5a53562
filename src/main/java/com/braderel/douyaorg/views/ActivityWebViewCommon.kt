/*
 * Shows a web page whose address comes from the launching intent's "url" extra. It gives
 * ActivityWebViewBase its layout and URL through the two overrides, and the back icon and a swipe
 * gesture both close it.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.widget.ImageView
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityWebViewBase

class ActivityWebViewCommon : ActivityWebViewBase() {
    override fun getContentViewId(): Int {
        return R.layout.activity_web_view
    }

    override fun getUrl(): String {
        return intent.getStringExtra("url")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener { finish() }

        SlideBack.create().attachToActivity(this)
    }
}
