/*
 * Shows a confirmation screen after feedback is submitted. The back arrow and the submit button
 * both call finish(), so leaving returns to the activity below it. The title text is set in code
 * rather than taken from the layout.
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

class ActivityFeedbackSuccess : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_success)
        initUI()
    }

    private fun initUI(){
        SlideBack.create()
            .attachToActivity(this)

        findViewById<ImageView>(R.id.left_back).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })

        val bar_title = findViewById<TextView>(R.id.bar_title)
        bar_title.text = "问题反馈"

        val btn_submit = findViewById<Button>(R.id.btn_submit)
        // The submit button here only closes the screen and sends nothing further.
        btn_submit.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
