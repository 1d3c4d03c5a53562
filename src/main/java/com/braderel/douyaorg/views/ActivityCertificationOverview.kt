/*
 * Shows a certification summary screen whose status label and main button depend on the
 * "cert_status" string in the launching intent. onCreate inflates the layout, wires the views in
 * initUI, then registers with EventBus. onDestroy unregisters before the base teardown. Any
 * EventHomePushMine received in between closes the screen.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.utils.EventMessage.EventHomePushMine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

class ActivityCertificationOverview: ActivityBase() {
    /**
     * Stays empty until initUI reads the intent extra, and is only read by the when in initUI.
     */
    private var cert_status = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certification_overview)
        initUI()
        EventBus.getDefault().register(this)
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        findViewById<TextView>(R.id.bar_title).also {
            it.text = "认证资料"
        }
        findViewById<ImageView>(R.id.left_back).also {
            it.setOnClickListener {
                this.finish()
            }
        }

        // A missing extra becomes an empty string, which matches no branch below, so the
        // certification button gets no click listener and the status label keeps its layout text.
        cert_status = intent.getStringExtra("cert_status") ?: ""
        // 显示查看我的信息 按钮
        findViewById<Button>(R.id.btn_userInfo).also {
            it.setOnClickListener {
                startActivity<ActivityCertificationSecondStep>("type" to "detail")
            }
        }
        // Each branch passes different extras. "cert_again" sends status -1 and "cert_fail" sends
        // -2 to ActivityCertificationTips, while "cert_success" opens the first step with type
        // "detail".
        when (cert_status) {
            "cert_success" -> {
                findViewById<Button>(R.id.btn_certification).also {
                    it.setOnClickListener {
                        startActivity<ActivityCertificationFirstStep>("type" to "detail")

                    }
                }
            }
            "cert_again" -> {
                findViewById<TextView>(R.id.certification_status).also {
                    it.text = "重新认证中"
                    it.setTextColor(it.resources.getColor(R.color.m_yellow))
                }
                findViewById<Button>(R.id.btn_certification).also {
                    it.setOnClickListener {
                        startActivity<ActivityCertificationTips>("status" to -1)

                    }
                }
            }
            // 认证失败
            "cert_fail" -> {
                findViewById<TextView>(R.id.certification_status).also {
                    it.text = "被驳回"
                    it.setTextColor(it.resources.getColor(R.color.m_pink))
                }
                findViewById<Button>(R.id.btn_certification).also {
                    it.setOnClickListener {
                        startActivity<ActivityCertificationTips>("status" to -2)

                    }
                }
            }
        }
    }

    /**
     * Runs only while this activity is registered, that is, from the end of onCreate until
     * onDestroy.
     */
    @Subscribe
    fun onEventReceive(event: EventHomePushMine) {
        this@ActivityCertificationOverview.finish()
    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate so the bus keeps no reference to the destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
