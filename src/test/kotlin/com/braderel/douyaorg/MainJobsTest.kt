/*
 * Covers ActivityMain and the screens it leads to, with StandIn.server answering every request.
 * The areas are: bottom-tab navigation and its login gate, the version check, the home summaries
 * and banner, token expiry, the mine tab with its avatar upload, and the won-bid popup stored in
 * MMKV. main() builds and sets up a fresh ActivityMain on every call, so a test that changes
 * server or config state and calls it again sees a new start-up with that state. homeRows waits
 * for replies and checks the home list's row count, and most tests rely on it to line up with the
 * first load.
 */
package com.braderel.douyaorg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.DialogActivity.ActivityDialogBid
import com.braderel.douyaorg.utils.EventMessage.EventRefreshHome
import com.braderel.douyaorg.views.ActivityAccount
import com.braderel.douyaorg.views.ActivityCertificationTips
import com.braderel.douyaorg.views.ActivityFQA
import com.braderel.douyaorg.views.ActivityLogin
import com.braderel.douyaorg.views.ActivityMain
import com.braderel.douyaorg.views.ActivityMessage
import com.braderel.douyaorg.views.ActivityMyEventList
import com.braderel.douyaorg.views.ActivityMyRewardList
import com.braderel.douyaorg.views.ActivitySetting
import com.braderel.douyaorg.views.ActivityWebViewCommon
import com.braderel.douyaorg.views.ActivityWebViewReward
import com.roughike.bottombar.BottomBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV
import com.youth.banner.Banner
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MainJobsTest : AppTest() {
    private val server = StandIn.server

    private fun main(): ActivityMain = Robolectric.buildActivity(ActivityMain::class.java).setup().get()

    /** The home list once the stand-in's summaries are in. */
    private fun homeRows(main: Activity, count: Int): RecyclerView {
        awaitReplies()
        // rv_data is looked up inside refreshLayout because other pages of the same activity, such
        // as the hall, hold their own rv_data.
        val rv = main.findViewById<View>(R.id.refreshLayout).findViewById<RecyclerView>(R.id.rv_data)
        assertEquals(count, rv.adapter?.itemCount)
        return rv
    }

    private fun row(rv: RecyclerView, i: Int): View = Ui.row(rv, i)

    @Test
    fun tabsAskForLoginOnMineAndBackAsksToConfirm() {
        val main = main()
        val bar = main.findViewById<BottomBar>(R.id.navigation)
        val pager = main.findViewById<ViewPager>(R.id.vp_main)
        bar.selectTabWithId(R.id.tab_home2)
        // tab_home2 moves the pager to page 1.
        assertEquals(1, pager.currentItem)
        bar.selectTabWithId(R.id.tab_home3)
        // While logged out, tab_home3 leaves the pager on page 1 and starts ActivityLogin instead.
        // Started intents are read one by one until the login one appears.
        assertEquals(1, pager.currentItem)
        assertTrue(generateSequence { Ui.next(main) }.any { it.component?.className == ActivityLogin::class.java.name })
        Ui.login()
        bar.selectTabWithId(R.id.tab_home3)
        // After login the same tab reaches page 2.
        assertEquals(2, pager.currentItem)
        main.onBackPressed()
        assertEquals(main.getString(R.string.msg_confirm_to_exit), shadowOf(Ui.latestDialog()).title)
        // Back only opens a confirmation titled msg_confirm_to_exit; the activity does not start
        // finishing.
        assertFalse(main.isFinishing)
    }

    @Test
    fun theUpdateCheckShowsAForcedUpdateOnlyWhenTheServerIsNewer() {
        main()
        // With the default version data no update dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // A newer version with constraint true makes the update forced: "下次再说" is GONE, leaving
        // "立即更新" as the only choice.
        server.appVersion.put("version", "1.2.0").put("constraint", true).put("update_log", "修复问题")
        main()
        StandIn.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val root = Ui.latestDialog().window!!.decorView
        assertNotNull(Ui.find(root, "立即更新"))
        assertNotNull(Ui.find(root, "修复问题"))
        assertEquals(View.GONE, Ui.find(root, "下次再说")!!.visibility)
    }

    @Test
    fun homeShowsTheSlidesAndTheSummariesAndLeadsToTheirPages() {
        Ui.login()
        val main = main()
        // For the default user the home list has five rows. Rows 0 to 3 are read as a reward
        // summary, a reward card, an event summary and an event card.
        val rv = homeRows(main, 5)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.view_spot).visibility)
        assertEquals("1个项目进行中", row(rv, 0).findViewById<TextView>(R.id.tv_reward).text)
        val reward = row(rv, 1)
        assertEquals("助老义诊", reward.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("30%", reward.findViewById<TextView>(R.id.tv_person_percent).text)
        assertEquals("2个活动进行中", row(rv, 2).findViewById<TextView>(R.id.tv_event).text)
        assertEquals("长者健康讲座", row(rv, 3).findViewById<TextView>(R.id.tv_title).text)
        row(rv, 1).performClick()
        // The reward card passes reward_id "104", the event card passes event_id "201", and the
        // event summary opens ActivityMyEventList.
        assertEquals("104", Ui.next(main)!!.getStringExtra("reward_id"))
        row(rv, 3).performClick()
        assertEquals("201", Ui.next(main)!!.getStringExtra("event_id"))
        row(rv, 2).performClick()
        assertEquals(ActivityMyEventList::class.java.name, Ui.nextName(main))
        main.findViewById<View>(R.id.iv_message).performClick()
        assertEquals(ActivityMessage::class.java.name, Ui.nextName(main))

        val banner = main.findViewById<Banner<*, *>>(R.id.banner)
        // Waits for three slides and for ll_banner to get a background before a frame is drawn.
        StandIn.waitFor { banner.adapter?.realCount == 3 && main.findViewById<View>(R.id.ll_banner).background != null }
        Ui.frame(banner)
        assertFalse("the banner's shadow, set off the main thread, stops the window's layout", main.window.decorView.isLayoutRequested)
        // Clicks the slide at viewPager2.currentItem inside its inner RecyclerView; its url extra
        // is the notice page under StandIn.url.
        Ui.row(banner.viewPager2.getChildAt(0) as RecyclerView, banner.viewPager2.currentItem).performClick()
        val slide = Ui.next(main)!!
        assertEquals(ActivityWebViewCommon::class.java.name, slide.component!!.className)
        assertEquals("${StandIn.url}/h5/notice", slide.getStringExtra("url"))
    }

    @Test
    fun emptySummariesLeadToTheHallAndToReleasingAndTheListReloads() {
        Ui.login(2)
        val main = main()
        // User 2 gets four rows, with "项目管理" in place of a project count.
        val rv = homeRows(main, 4)
        assertEquals("项目管理", row(rv, 0).findViewById<TextView>(R.id.tv_reward).text)
        row(rv, 1).performClick()
        // The row under the empty reward summary switches to the hall (page 1). The test returns
        // to tab_home1 before clicking row 3, because rv belongs to the home page.
        assertEquals(1, main.findViewById<ViewPager>(R.id.vp_main).currentItem)
        main.findViewById<BottomBar>(R.id.navigation).selectTabWithId(R.id.tab_home1)
        row(rv, 3).performClick()
        assertEquals("com.braderel.douyaorg.views.ActivityReleaseEventChoice", Ui.nextName(main))
        // Adds a copy of the first event with id 299 and user_id 3. After EventRefreshHome the
        // same four rows are rebuilt, and the event summary counts one event.
        server.events.add(org.json.JSONObject(server.events[0].toString()).put("id", 299).put("user_id", 3).put("event_name", "新活动"))
        EventBus.getDefault().post(EventRefreshHome())
        homeRows(main, 4)
        assertEquals("1个活动进行中", row(rv, 2).findViewById<TextView>(R.id.tv_event).text)
        // The slide hit count is taken before the drag. A 300-pixel pull on refreshLayout must
        // request the slides again.
        val slides = server.hits("home/getSlideList")
        Ui.drag(main.findViewById<SmartRefreshLayout>(R.id.refreshLayout), 300f)
        StandIn.waitFor { server.hits("home/getSlideList") > slides }
    }

    @Test
    fun theEventHeaderGoesThroughLoginWhenLoggedOut() {
        Ui.login(1)
        val main = main()
        val rv = homeRows(main, 4)
        // currentUser is cleared only after the list has loaded. The event summary then opens
        // ActivityLogin, which carries the ActivityMyEventList intent in its "target" extra.
        CustomConfig.instance.currentUser = null
        row(rv, 2).performClick()
        val login = Ui.next(main)!!
        assertEquals(ActivityLogin::class.java.name, login.component!!.className)
        assertEquals(ActivityMyEventList::class.java.name, (login.getParcelableExtra<Intent>("target"))!!.component!!.className)
    }

    @Test
    fun theHomeTokenCheckClearsAnExpiredToken() {
        Ui.login()
        // tokenExpireTime is in seconds, so ten seconds in the past is already expired. It is
        // saved before main() so the start-up check reads it, and that check clears the token.
        CustomConfig.instance.apply { tokenExpireTime = (System.currentTimeMillis() / 1000 - 10).toInt(); save() }
        main()
        assertNull(CustomConfig.instance.token)
    }

    @Test
    fun theHomeTokenCheckRenewsATokenCloseToExpiry() {
        Ui.login()
        val old = CustomConfig.instance.token
        // One hour ahead counts as close to expiry. The wait passes only once both a new token and
        // an expiry more than an hour away are stored, and the home list still loads afterwards.
        CustomConfig.instance.apply { tokenExpireTime = (System.currentTimeMillis() / 1000 + 3600).toInt(); save() }
        val main = main()
        StandIn.waitFor { CustomConfig.instance.token != old && CustomConfig.instance.tokenExpireTime > System.currentTimeMillis() / 1000 + 3600 }
        homeRows(main, 5)
    }

    @Test
    fun mineShowsTheUserLeadsToItsScreensAndChangesTheAvatar() {
        Ui.login()
        val main = main()
        main.findViewById<BottomBar>(R.id.navigation).selectTabWithId(R.id.tab_home3)
        Ui.idle()
        // The mine tab shows the logged-in user's nickname and an uncertified status.
        assertEquals("豆芽公益服务社", main.findViewById<TextView>(R.id.tv_nickname).text)
        assertEquals("未认证", main.findViewById<TextView>(R.id.tv_cert_status).text)
        // Each entry must start its own screen; rl_guide and rl_question also carry a "type"
        // extra.
        val entries = mapOf(R.id.rl_setting to ActivitySetting::class.java, R.id.rl_account to ActivityAccount::class.java,
            R.id.rl_my_reward to ActivityMyRewardList::class.java, R.id.rl_certification to ActivityCertificationTips::class.java)
        for ((id, screen) in entries) {
            main.findViewById<View>(id).performClick()
            assertEquals(screen.name, Ui.nextName(main))
        }
        main.findViewById<View>(R.id.rl_guide).performClick()
        assertEquals("guide", Ui.next(main)!!.getStringExtra("type"))
        main.findViewById<View>(R.id.rl_question).performClick()
        assertEquals(ActivityFQA::class.java.name, Ui.next(main)!!.also { assertEquals("question", it.getStringExtra("type")) }.component!!.className)

        // Storage permission is granted first, so the avatar click reaches the chooser. Choice 1
        // starts an ACTION_PICK for a result.
        shadowOf(main).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        main.findViewById<View>(R.id.iv_avatar).performClick()
        Ui.choose(1)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // An 800×400 picture is returned as the pick result.
        val photo = Ui.photo(main, "photo.png", 800, 400)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        StandIn.waitFor { CustomConfig.instance.currentUser!!.optString("avatar").isNotEmpty() }
        // The uploaded bytes are found in server.files under the number in the next-to-last path
        // segment of the stored avatar URL.
        val stored = server.files[CustomConfig.instance.currentUser!!.getString("avatar").split('/').let { it[it.size - 2] }.toInt()]!!
        val bmp = android.graphics.BitmapFactory.decodeByteArray(stored.second, 0, stored.second.size)
        // The stored image must be 4:3 within 0.02. The 800/400 = 2.0 source was therefore
        // reshaped before upload, since 4/3 ≈ 1.333.
        assertEquals(4f / 3f, bmp.width.toFloat() / bmp.height, 0.02f)
    }

    @Test
    fun aWonBidOpensItsPopupOnceAndLeadsToTheReward() {
        // The key is written before main(), so the start-up finds it and starts ActivityDialogBid.
        MMKV.mmkvWithID("config").encode(Constants.KV_DIALOG_BID, """{"type":"bid","id":"101","title":"社区长者陪伴计划"}""")
        val main = main()
        val popup = generateSequence { Ui.next(main) }.first { it.component?.className == ActivityDialogBid::class.java.name }
        val dialog = Ui.start<ActivityDialogBid>(popup)
        // Starting the popup clears the key, which is why a second main() below starts no popup.
        assertNull(MMKV.mmkvWithID("config").decodeString(Constants.KV_DIALOG_BID))
        val shown = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The tip wraps the stored title in quotes. Confirm opens ActivityWebViewReward with the
        // stored id "101"; the dialog then closes and its activity finishes.
        assertEquals("恭喜你已中标\"社区长者陪伴计划\"", shown.findViewById<TextView>(R.id.tv_tips).text)
        shown.findViewById<View>(R.id.btn_confirm).performClick()
        val reward = Ui.next(dialog)!!
        assertEquals(ActivityWebViewReward::class.java.name, reward.component!!.className)
        assertEquals("101", reward.getStringExtra("reward_id"))
        Ui.idle()
        assertTrue(!shown.isShowing && dialog.isFinishing)
        // A fresh start with the key cleared starts no ActivityDialogBid.
        val again = main()
        assertTrue(generateSequence { Ui.next(again) }.none { it.component?.className == ActivityDialogBid::class.java.name })
    }

    @Test
    fun aWonBidOpensItsPopupWhenTheAppReturnsToTheForeground() {
        // The controller is kept so the same activity can be stopped and brought back. The key is
        // written while the activity is stopped, so only the return to the foreground can show it.
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        controller.pause().stop()
        MMKV.mmkvWithID("config").encode(Constants.KV_DIALOG_BID, """{"type":"bid","id":"102","title":"河道清洁行动"}""")
        controller.restart().start().resume()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The popup is found among the application's started activities, not the activity's, and
        // carries the stored id "102".
        val popup = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == ActivityDialogBid::class.java.name }
        assertEquals("102", popup.getStringExtra("id"))
    }
}
