/*
 * Shows a screen with two publishing options, each gated on login and certification status. Both
 * click handlers read the shared isCertification string, which initUI sets and onResume refreshes
 * from the global current user, so a status changed elsewhere applies on return. A null user goes
 * to login, "1" opens the publishing screen, "0" offers a dialog leading to certification, and any
 * other value, including the empty default, shows a toast.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.CustomConfig
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

/**
 *
 * - 发布模块选择界面
 */
class ActivityReleaseEventChoice : ActivityBase() {
    //当前用户的认证信息
    private var isCertification = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_event_choice)
        initUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; a missing user or key falls back to the empty string, which the
        // click handlers treat as the toast case.
        isCertification = CustomConfig.instance.currentUser?.getString("is_certification") ?: ""
    }

    private fun initUI() {

        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.bar_title).text = "发布类型"
        reloadCurrentUser(false)
        // Reads the base class's currentUser here, while onResume and the click handlers read
        // CustomConfig.instance.currentUser.
        isCertification = currentUser?.getString("is_certification") ?: ""

        val btnChoice1 = findViewById<LinearLayout>(R.id.btn_choice1)
        btnChoice1.setOnClickListener {
            // Login is checked against the global user at tap time, so a logged-out user goes to
            // login even if an older status is still held.
            if (CustomConfig.instance.currentUser == null) {
                startActivity<ActivityLogin>()
            } else {
                if (isCertification == "1")
                    startActivity<ActivityReleaseEventRewardList>()
                else if (isCertification == "0") {
                    alert {
                        messageResource = R.string.msg_confirm_to_cert
                        positiveButton("去认证") {
                            startActivity<ActivityCertificationFirstStep>("type" to "certification")
                        }
                    }.show()
                } else
                    Toast.makeText(this, R.string.msg_confirm_to_certDetail, Toast.LENGTH_SHORT).show()
            }
        }

        val btnChoice2 = findViewById<LinearLayout>(R.id.btn_choice2)
        btnChoice2.setOnClickListener {
            if (CustomConfig.instance.currentUser == null) {
                startActivity<ActivityLogin>()
            } else {
                // Same gate as the first option; only the destination differs.
                if (isCertification == "1")
                    startActivity<ActivityReleaseEvent>()
                else if (isCertification == "0") {
                    alert {
                        messageResource = R.string.msg_confirm_to_cert
                        positiveButton("去认证") {
                            startActivity<ActivityCertificationFirstStep>("type" to "certification")
                        }
                    }.show()
                } else
                    Toast.makeText(this, R.string.msg_confirm_to_certDetail, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
