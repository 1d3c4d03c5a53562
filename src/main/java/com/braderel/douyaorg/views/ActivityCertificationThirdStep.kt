/*
 * Shows the third step of the certification flow. On creation it inflates the layout, attaches
 * swipe-back, sets the bar title and restyles the step indicator so step one looks disabled and
 * step three active. The back arrow finishes the activity through BackClickListener. The submit
 * button gets a ConfirmClickListener holding this activity, which reloads the current user and
 * then opens ActivityMain.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase

class ActivityCertificationThirdStep : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certification_third_step)
        // initUI has to run after setContentView, because every findViewById in it looks up views
        // in the inflated layout.
        initUI()
    }

    private fun initUI(){
        val slideBack = SlideBack.create()
        slideBack.attachToActivity(this);

        val back = findViewById<ImageView>(R.id.left_back)
        back.setOnClickListener(BackClickListener(this))
        val title = findViewById<TextView>(R.id.bar_title)
        title.text = "机构认证"

        val iconFirstStep = findViewById<ImageView>(R.id.icon_first_step)
        // Only the first and third steps are restyled, and the second step keeps whatever the
        // layout gives it.
        iconFirstStep.setImageResource(R.mipmap.ic_certification_step1_disable)

        val iconThirdStep = findViewById<ImageView>(R.id.icon_third_step)
        iconThirdStep.setImageResource(R.mipmap.ic_certification_step3)

        val textFirstStep = findViewById<TextView>(R.id.text_first_step)
        textFirstStep.setTextColor(resources.getColor(R.color.text_tag_disabled))

        val textThirdStep = findViewById<TextView>(R.id.text_third_step)
        textThirdStep.setTextColor(resources.getColor(R.color.m_charcoal_grey))

        val confirm = findViewById<Button>(R.id.btn_submit)
        confirm.setOnClickListener(ConfirmClickListener(
            this
        ))
    }

    /**
     * Closes the screen without setting a result, so the caller gets nothing back from it.
     */
    class BackClickListener(private val activity: ActivityCertificationThirdStep) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.finish()
        }
    }
}
