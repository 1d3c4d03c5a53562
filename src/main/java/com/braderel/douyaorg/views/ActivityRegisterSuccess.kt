/*
 * Shows the confirmation screen after registration with the back icon hidden. Its submit button
 * opens ActivityMain as the root of a new task, which clears every activity beneath it, and then
 * finishes itself.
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

class ActivityRegisterSuccess : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_success)
        findViewById<TextView>(R.id.bar_title).text = "注册组织账号"
        findViewById<ImageView>(R.id.left_back).visibility = View.GONE
        findViewById<Button>(R.id.button_submit).setOnClickListener {
            // 这种方法是为了清除掉所有的堆栈activity并返回主页面
            val intent = Intent(
                this@ActivityRegisterSuccess,
                ActivityMain::class.java
            )
            // CLEAR_TASK only takes effect together with NEW_TASK, which is why both flags are
            // set.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }
}
