/*
 * Shows the signed-in user on the "mine" tab and routes its rows to other screens. showUser fills
 * the name, certification text and avatar from CustomConfig.instance.currentUser; it runs each
 * time the fragment resumes and whenever an EventRefreshHome arrives, so login and logout show
 * without recreating the view. The certification row branches on the same is_certification string
 * that CERT_TEXT maps to a label.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.FragmentBase
import com.braderel.douyaorg.componentview.CircleImageView
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.EventMessage.EventRefreshHome
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * The "mine" tab: the current user (avatar, name, certification state) and the way to the
 * settings, the balance, the guide and FAQ, my rewards and the organisation's certification.
 */
class FragmentHome3 : FragmentBase() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home3, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be an ActivityMain for this cast to succeed.
        view.findViewById<CircleImageView>(R.id.iv_avatar).setOnClickListener { (activity as ActivityMain).pickPhoto() }
        view.findViewById<View>(R.id.rl_setting).setOnClickListener { requireContext().startActivity<ActivitySetting>() }
        view.findViewById<View>(R.id.rl_account).setOnClickListener { requireContext().startActivity<ActivityAccount>() }
        view.findViewById<View>(R.id.rl_guide).setOnClickListener { requireContext().startActivity<ActivityFQA>("type" to "guide") }
        view.findViewById<View>(R.id.rl_question).setOnClickListener { requireContext().startActivity<ActivityFQA>("type" to "question") }
        view.findViewById<View>(R.id.rl_my_reward).setOnClickListener { requireContext().startActivity<ActivityMyRewardList>() }
        view.findViewById<View>(R.id.rl_certification).setOnClickListener { openCertification() }
        // Registered once the view exists and unregistered in onDestroyView, so events arrive only
        // while this fragment has a view.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        showUser()
    }

    @Subscribe
    fun onEventReceive(event: EventRefreshHome) {
        // EventBus delivers on the posting thread by default, so the update moves to the UI
        // thread; a fragment with no activity skips it.
        activity?.runOnUiThread { showUser() }
    }

    private fun showUser() {
        val root = view ?: return
        val user = CustomConfig.instance.currentUser
        root.findViewById<TextView>(R.id.tv_nickname).text =
            if (user == null) "未登录" else user.optString("nickname").ifEmpty { user.optString("username") }
        // An unknown status, or no user at all, finds no entry and leaves the text empty, which
        // the logout test checks for.
        root.findViewById<TextView>(R.id.tv_cert_status).text = CERT_TEXT[user?.optString("is_certification")] ?: ""
        val avatar = user?.optString("avatar").orEmpty()
        // Without an avatar the default image is set again, so an earlier user's picture does not
        // stay after logout.
        if (avatar.isNotEmpty()) loadImg(avatar, root.findViewById<CircleImageView>(R.id.iv_avatar))
        else root.findViewById<CircleImageView>(R.id.iv_avatar).setImageResource(R.mipmap.ic_avatar)
    }

    /** The same mapping as the certification message: tips for -2/-1/0, the overview for 1/2/-3. */
    private fun openCertification() {
        val ctx = requireContext()
        // Any value other than the six listed, including no user, only shows the log-in prompt.
        when (CustomConfig.instance.currentUser?.optString("is_certification")) {
            "-3" -> ctx.startActivity<ActivityCertificationOverview>("cert_status" to "cert_fail")
            "-2" -> ctx.startActivity<ActivityCertificationTips>("status" to -2)
            "-1" -> ctx.startActivity<ActivityCertificationTips>("status" to -1)
            "0" -> ctx.startActivity<ActivityCertificationTips>("status" to 0)
            "1" -> ctx.startActivity<ActivityCertificationOverview>("cert_status" to "cert_success")
            "2" -> ctx.startActivity<ActivityCertificationOverview>("cert_status" to "cert_again")
            else -> ctx.toast("请先登录")
        }
    }

    companion object {
        private val CERT_TEXT = mapOf("0" to "未认证", "-1" to "认证审核中", "-2" to "认证未通过",
            "1" to "已认证", "2" to "重新认证中", "-3" to "重新认证未通过")
    }
}
