/*
 * Reuses the certification tips layout with a fixed icon and review-pending texts. Both the back
 * arrow and the button go through backToApp instead of only finishing.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase

/**
 * Shown after a resubmitted certification: the materials are under review, as the tips page says
 * for status -1; the button returns to the app.
 */
class ActivityCertificationLoading : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certification_tips)
        findViewById<TextView>(R.id.bar_title).text = "机构认证"
        findViewById<ImageView>(R.id.left_back).setOnClickListener { backToApp() }
        findViewById<ImageView>(R.id.icon).setImageResource(R.mipmap.ic_certification2)
        findViewById<TextView>(R.id.tips1).text = "资料提交正在审核中"
        findViewById<TextView>(R.id.tips2).text = "请稍等..."
        findViewById<Button>(R.id.btn_submit).apply {
            text = "返回首页"
            visibility = View.VISIBLE
            setOnClickListener { backToApp() }
        }
    }

    private fun backToApp() {
        // CLEAR_TOP with SINGLE_TOP returns to an existing ActivityMain, closes the screens above
        // it and reuses that instance instead of creating a new one; finish also removes this
        // screen.
        startActivity(Intent(this, ActivityMain::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
