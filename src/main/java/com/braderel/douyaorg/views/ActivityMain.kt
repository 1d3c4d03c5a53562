/*
 * Hosts the main screen: a bottom tab bar drives a three-page ViewPager, and selecting the third
 * tab without a current user opens the login screen and blocks the switch. On creation it
 * refreshes the user when a token is stored, starts push, checks for updates and registers with
 * EventBus, and onDestroy unregisters it. A token-invalid event wipes the stored credentials and
 * restarts the app at the login screen. Avatar changes run from pickPhoto through the crop base
 * class into saveImg, then upload, uploadSuccess and submitAvatar.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import cn.jpush.android.api.JPushInterface

import com.roughike.bottombar.OnTabSelectListener
import com.roughike.bottombar.TabSelectionInterceptor
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBaseWithImageCrop
import com.braderel.douyaorg.base.SomethingUploadable
import com.braderel.douyaorg.base.SomethingWithRestApi
import com.braderel.douyaorg.componentview.CircleImageView
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.BackToForeEventUtil
import com.braderel.douyaorg.utils.EventMessage.EventTokenInvalid
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.YfApi
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import com.braderel.douyaorg.v2.base.interfaces.Callback

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class ActivityMain : ActivityBaseWithImageCrop(), SomethingUploadable {

    /**
     * Built on first use and handed to the crop base class through getImageOption: a 4:3 crop, at
     * most 1024 by 1024 pixels, compressed at quality 80.
     */
    private val iOption by lazy {
        ImageOption().apply {
            compressQuality = 80
            isCrop = true
            maxHeight = 1024
            maxWidth = 1024
            xRatio = 4f
            yRatio = 3f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //用户登录了的话 刷新一下用户状态
        if (!CustomConfig.instance.token.isNullOrEmpty()) reloadCurrentUser(true)

        val context = this
        //注册极光
        //初始化sdk
        JPushInterface.init(context)
        //调试模式
        JPushInterface.setDebugMode(false)
        Log.d("ggg", "极光推送id" + JPushInterface.getRegistrationID(context))

        BackToForeEventUtil.showBidDialog(context)

        //检查更新
        actionHelper.checkForUpdate(this, object : Callback {
            override fun call() {
                Log.d("ggg", "检查更新完成")
            }
        })

        //注册eventbus
        EventBus.getDefault().register(this)
        // With only three pages, a limit of 3 keeps every other page alive next to the current
        // one, so switching tabs does not rebuild fragments.
        vp_main.adapter = PagerAdapter(supportFragmentManager)
        vp_main.offscreenPageLimit = 3
        // Maps each tab id to page index 0, 1 or 2, and leaves the page unchanged for any other
        // id.
        navigation.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelected(tabId: Int) {
                when (tabId) {
                    R.id.tab_home1 -> {
                        vp_main.currentItem = 0
                    }
                    R.id.tab_home2 -> {
                        vp_main.currentItem = 1
                    }
                    R.id.tab_home3 -> {
                        vp_main.currentItem = 2
                    }
                }
            }

        })

        // Runs before a tab is selected, and returning true keeps the old tab. Only tab_home3 is
        // checked: with no current user it opens ActivityLogin and blocks the switch.
        navigation.setTabSelectionInterceptor(object : TabSelectionInterceptor {
            override fun shouldInterceptTabSelection(oldTabId: Int, newTabId: Int): Boolean {
                var intercept = false
                when (newTabId) {
                    R.id.tab_home3 -> {
                        if (CustomConfig.instance.currentUser == null) {
                            //需要登录
                            startActivity<ActivityLogin>()
                            intercept = true
                        }
                    }
                }
                return intercept
            }

        })
    }

    /**
     * Builds a new fragment on each call, and any position past 2 falls back to FragmentHome1.
     */
    private class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    FragmentHome1()
                }
                1 -> {
                    FragmentHome2()
                }
                2 -> {
                    if (CustomConfig.instance.currentUser != null)
                        FragmentHome3()
                    else FragmentHome3()
                }
                else -> FragmentHome1()
            }
        }

        override fun getCount(): Int {
            return 3
        }

    }

    @Subscribe
    fun onEventReceive(eventTokenInvalid: EventTokenInvalid) {
        // Clears the user, token and expiry and saves them before the login screen opens, so that
        // screen does not find the old token.
        CustomConfig.instance.apply {
            currentUser = null
            token = null
            tokenExpireTime = 0
            save()
        }
        //清空任务栈后打开登录页
        val intent = Intent(intentFor<ActivityLogin>())
        // Assigning the flags replaces any set by intentFor. CLEAR_TASK only works together with
        // NEW_TASK, and the pair finishes every activity in the task, this one included, so Back
        // from login cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        //解除注册eventbus
        EventBus.getDefault().unregister(this)
    }

    /**
     * Exits only when the user confirms. "No" just closes the dialog.
     */
    override fun onBackPressed() {
        alert {
            titleResource = R.string.msg_confirm_to_exit

            positiveButton(android.R.string.yes) { super@ActivityMain.onBackPressed() }
            negativeButton(android.R.string.no) { }
        }.show()
    }

    override fun getImageOption(): ImageOption? {
        return iOption
    }

    /**
     * Receives the path of the processed image and starts the upload.
     */
    override fun saveImg(filePath: String) {
        upload(filePath, null)
    }

    /**
     * Expects an integer "code". On REQUEST_SUCCESS it reads data.img_id and data.img_url and
     * passes them to submitAvatar. Any other code shows the server's "msg".
     */
    override fun uploadSuccess(resp: JSONObject) {
        val code = resp.getInt("code")
        if (code == REQUEST_SUCCESS) {
            val data = resp.getJSONObject("data")
            val imgId = data.getString("img_id")
            val imgUrl = data.getString("img_url")

            submitAvatar(imgId, imgUrl)
        } else {
            toast(resp.getString("msg") ?: "未知错误")
        }
    }

    override fun uploadError(resp: JSONObject) {
        toast(resp.getString("msg") ?: "未知错误")

    }

    override fun getOwnerContext(): Context {
        return this
    }

    override fun getAPI(): YfApi {
        return api!!
    }

    /**
     * Upload target: a POST to the image resource, with the token read at call time and appended
     * as a query parameter.
     */
    override fun getApiREST(): SomethingWithRestApi.ApiREST {
        return SomethingWithRestApi.ApiREST(POST, RESTResource.IMAGE + "?token=" + CustomConfig.instance.token)
    }

    fun pickPhoto() {
        showPhotoChoice()
    }

    /**
     * Posts {"img_id": imgId} to the user resource. On success it shows imgUrl in iv_avatar and
     * reloads the user. Both success and error call loadEnd. If api is null, no request is sent.
     */
    private fun submitAvatar(imgId: String, imgUrl: String) {

        api?.doRESTRequest<JSONObject>(POST, RESTResource.USER, null, "submitAvatar", null, JSONObject(mapOf(
                "img_id" to imgId)), null, object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                loadEnd()
                val code = resp.getInt("code")
                if (code == REQUEST_SUCCESS) {
                    loadImg(imgUrl, findViewById<CircleImageView>(R.id.iv_avatar))
                    reloadCurrentUser(true)//重新加载一下用户
                } else {
                    toast(resp.getString("msg") ?: "未知错误")
                }
            }

            override fun onError(resp: JSONObject) {
                toast(resp.getString("msg") ?: "未知错误")
                loadEnd()
            }
        })
    }

    /**
     * Tags each upload as an image file.
     */
    override fun getFileType(): String {
        return "img"
    }

    override fun onProgressPercent(p: Float) {

    }
}
