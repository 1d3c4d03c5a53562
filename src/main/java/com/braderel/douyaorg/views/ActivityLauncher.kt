/*
 * Runs the splash screen: it lays a custom overlay over an image behind a translucent status bar,
 * runs a short countdown with a skip label, and lets the user into the app only after the stored
 * terms-acceptance flag is set. onCreate calls render, which adds the overlay and shows a terms
 * dialog that can't be cancelled if the flag is unset. It then calls launch, which refreshes the
 * signed-in user and unread messages when a token exists and starts the timer. The timer's finish
 * and a tap on the timer label both go through close, so the main screen opens only after
 * acceptance; accepting in the dialog instead saves the flag and opens the guide screen.
 */
package com.braderel.douyaorg.views

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.jaeger.library.StatusBarUtil
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.Message.MessageHelper

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gravity
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class ActivityLauncher : ActivityBase() {

    /**
     * Held in a field so onDestroy can cancel it; without that, onFinish could still run
     * findViewById and startActivity after the activity is destroyed.
     */
    private var timer: CountDownTimer? = null
    /**
     * Total countdown length in milliseconds; with the 1000 ms tick interval, onFinish comes about
     * one second after start.
     */
    private val autoEndMillisInFuture: Long = 1000
    /**
     * Read as whole seconds for the label: 1000 / 1000 gives a starting count of 1.
     */
    private val canEndMillisInFuture: Int = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        render()
        launch()

        // A tap skips the wait, but close ignores it until the terms are accepted, so the dialog
        // can't be bypassed this way.
        findViewById<TextView>(R.id.tv_timer).setOnClickListener {
            close()
        }
    }

    fun render() {
        StatusBarUtil.setTranslucentForImageView(this, 0, findViewById<ImageView>(R.id.iv_splash))
        val customView = View.inflate(this, R.layout.layout_splash_screen, null)
        val customViewParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        customView.layoutParams = customViewParam
        findViewById<RelativeLayout>(R.id.rl_splash).addView(customView)

        // Any launch before acceptance shows the dialog over the splash; the timer still runs, but
        // close does nothing until a choice is made.
        if (!CustomConfig.getInstance().acceptPro){
            alertPro()
        }
    }

    /**
     * Shared exit for the skip tap and the timer's end; the flag check keeps the user on the
     * splash until the dialog is answered.
     */
    fun close(){
        if (CustomConfig.getInstance().acceptPro) {
            startActivity<ActivityMain>()
            finish()
        }
    }

    fun launch(){
        val curUserToken = CustomConfig.getInstance().token
        // Only a non-null, non-empty token counts as signed in; otherwise no user reload or unread
        // fetch happens.
        if (curUserToken != null && curUserToken.isNotEmpty()) {
            // get current user
            reloadCurrentUser(true)
            MessageHelper.getUnread()
        }

        timer = object: CountDownTimer(autoEndMillisInFuture, 1000) {
            var seconds: Int = canEndMillisInFuture / 1000
            // Resets the label to the plain skip text and tries to leave; before acceptance this
            // only changes the text.
            override fun onFinish() {
                val tvTime = findViewById<TextView>(R.id.tv_timer)
                tvTime.text = "跳过"
                close()
            }

            // With seconds starting at 1, the first tick shows "1 | 跳过" and drops seconds to 0,
            // and any later tick shows just "跳过". The log records the remaining milliseconds next
            // to the fixed 1000.
            override fun onTick(millisUntilFinished: Long) {
                val str: String = String.format("%d, %d",
                    millisUntilFinished, canEndMillisInFuture)
                Log.d("CD", str)
                if (seconds > 0) {
                    val tvTime = findViewById<TextView>(R.id.tv_timer)
                    tvTime.text = String.format("%d | 跳过", seconds); seconds--
                } else {
                    val tvTime = findViewById<TextView>(R.id.tv_timer)
                    tvTime.text = "跳过"
                }
            }
        }

        // The non-null assertion holds because timer was assigned just above.
        timer!!.start()
    }

    private fun alertPro(){
        // lateinit lets the accept handler refer to the dialog before show() returns it; no click
        // can happen until that assignment has finished.
        lateinit var dialog: DialogInterface
        dialog = alert {
            customView {
                // Blocks dismissal by back or an outside touch, so the user must choose one of the
                // two buttons at the bottom.
                isCancelable = false
                verticalLayout{
                    gravity = Gravity.CENTER_HORIZONTAL

                    textView("服务协议和隐私政策"){
                        textSize = 18f
                        textColor = Color.parseColor("#333333")
                    }.lparams(
                        width = wrapContent, height = wrapContent
                    ){
                        topMargin = dip(15)
                    }

                    val txt1 = "请你务必审慎阅读、充分理解服务协议和" +
                            "隐私政策各条款，包括但不限于：为了向你提供发布管理活动、内容分享等服" +
                            "务，我们需要收集你的设备、机构信息等信息你可以阅读《服务协议》和《隐" +
                            "私政策》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。"
                    textView(txt1){
                        textSize = 14f
                    }.lparams(
                        wrapContent, wrapContent
                    ){
                        topMargin = dip(12)
                        leftMargin = dip(15)
                        rightMargin = dip(15)
                    }

                    linearLayout {
                        textView("《服务协议》"){
                            textSize = 14f
                            textColor = Color.parseColor("#479DFF")
                            // Opens the agreement page without dismissing the dialog, so the same
                            // choice is waiting when the user comes back.
                            onClick {
                                startActivity<ActivityWebViewCommon>(
                                    "url" to Constants.URL_SERVICE_AGREEMENT
                                )
                            }
                        }
                        textView("和"){
                            textSize = 14f
                            textColor = Color.parseColor("#333333")
                        }
                        textView("《隐私政策》"){
                            textSize = 14f
                            textColor = Color.parseColor("#479DFF")
                            onClick {
                                startActivity<ActivityWebViewCommon>(
                                    "url" to Constants.URL_PRIVACY_POLICY
                                )
                            }
                        }
                    }.lparams(
                        wrapContent, wrapContent
                    ){
                        topMargin = dip(10)
                        leftMargin = dip(15)
                        rightMargin = dip(15)
                    }

                    //分隔线
                    view(){
                        backgroundColor = Color.parseColor("#E5E5E5")
                    }.lparams(
                        width = matchParent, height = dip(1)
                    ){
                        topMargin = dip(20)
                    }

                    linearLayout {
                        textView("暂不使用"){
                            textSize = 18f
                            gravity = Gravity.CENTER
                            onClick {
                                // Declining ends the whole process, not just this activity, so the
                                // app can't go on without acceptance.
                                System.exit(0)
                            }
                        }.lparams(
                            width = matchParent, height = dip(40)
                        ){
                            // Equal weights, with the 1 dp divider between them, split the row
                            // into two buttons of the same width.
                            weight = 1f
                        }
                        view(){
                            backgroundColor = Color.parseColor("#E5E5E5")
                        }.lparams(
                            width = dip(1), height = matchParent
                        )
                        textView("同意"){
                            textSize = 18f
                            textColor = Color.parseColor("#479DFF")
                            gravity = Gravity.CENTER
                            onClick {
                                // Saving the flag before leaving means later launches skip the
                                // dialog and close goes straight to the main screen.
                                CustomConfig.getInstance().acceptPro = true
                                CustomConfig.getInstance().save()
                                dialog.dismiss()
                                // A first acceptance leads to the guide screen rather than the
                                // main one; finish drops the splash from the back stack.
                                startActivity<ActivityGuide>()
                                finish()
                            }
                        }.lparams(
                            width = matchParent, height = dip(40)
                        ){
                            weight = 1f
                        }
                    }
                }
            }
        }.show()
    }

    override fun onDestroy() {
        // Stops a pending countdown so onFinish can't run after destruction; the ?. call skips
        // this if no timer was ever assigned.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * 禁用返回键
     */
    override fun onBackPressed() {
    }
}
