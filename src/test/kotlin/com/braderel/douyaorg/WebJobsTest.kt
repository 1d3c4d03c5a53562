/*
 * Exercises the H5 screens built on ActivityWebViewBase: the url each one loads, the messages the
 * page sends through its JavaScript bridge, and the screens, dialogs, toasts and StandIn.server
 * changes those messages cause. page builds an activity with string extras, bridge posts a message
 * as the page script would and then runs the looper, and started takes the next screen the page
 * opened, so each assert pairs with the bridge call just before it. Changes to StandIn.server's
 * events are read through the same JSONObject references the test adds, and Watcher's count shows
 * when the page has asked event lists to refresh.
 */
package com.braderel.douyaorg

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.braderel.douyaorg.base.ActivityWebViewBase
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.EventMessage.EventRefreshEventList
import com.braderel.douyaorg.utils.EventMessage.EventRefreshWebView
import com.braderel.douyaorg.views.ActivityBid
import com.braderel.douyaorg.views.ActivityBidList
import com.braderel.douyaorg.views.ActivityCertificationFirstStep
import com.braderel.douyaorg.views.ActivityEventJoinList
import com.braderel.douyaorg.views.ActivityLogin
import com.braderel.douyaorg.views.ActivityReleaseEvent
import com.braderel.douyaorg.views.ActivityReleaseReview
import com.braderel.douyaorg.views.ActivityRewardCancel
import com.braderel.douyaorg.views.ActivityWebViewCommon
import com.braderel.douyaorg.views.ActivityWebViewEvent
import com.braderel.douyaorg.views.ActivityWebViewReview
import com.braderel.douyaorg.views.ActivityWebViewReward
import com.braderel.douyaorg.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WebJobsTest : AppTest() {
    private val server = StandIn.server

    /**
     * reified T lets one helper build any page type, and every extra is a string.
     */
    private inline fun <reified T : ActivityWebViewBase> page(vararg extras: Pair<String, String>): T {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), T::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Sends a message as the H5 page does through the JavaScript bridge. */
    private fun bridge(page: ActivityWebViewBase, type: String, vararg args: String) {
        // The page registers its Bridge under the name android, and postMessage takes a single
        // JSON string holding a type and an arguments array.
        val bridge = shadowOf(page.webView).getJavascriptInterface("android") as ActivityWebViewBase.Bridge
        bridge.postMessage(JSONObject().put("type", type).put("arguments", JSONArray(args.toList())).toString())
        Ui.idle()
    }

    /**
     * Fails on null when the page started nothing.
     */
    private fun started(page: Activity): Intent = Ui.next(page)!!

    /** Confirms the latest custom dialog, which closes for good. */
    private fun confirmCustomDialog() = ShadowDialog.getLatestDialog().let {
        // btn_confirm must both act and close the dialog, and hasBeenDismissed checks the closing.
        it.findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(shadowOf(it).hasBeenDismissed())
    }

    class Watcher {
        var lists = 0
        /**
         * Counts the refresh requests for event lists as they are posted.
         */
        @Subscribe fun on(e: EventRefreshEventList) { lists++ }
    }

    @Test
    fun theCommonPageShowsTheUrlWithThePagesTitle() {
        val page = page<ActivityWebViewCommon>("url" to Constants.URL_SERVICE_AGREEMENT)
        // The common page loads its url extra unchanged, with no token appended.
        assertEquals(Constants.URL_SERVICE_AGREEMENT, shadowOf(page.webView).lastLoadedUrl)
        shadowOf(page.webView).webChromeClient.onReceivedTitle(page.webView, "服务协议")
        assertEquals("服务协议", page.findViewById<TextView>(R.id.tv_title).text)
        // EventRefreshWebView makes the open page reload its WebView exactly once.
        EventBus.getDefault().post(EventRefreshWebView())
        Ui.idle()
        assertEquals(1, shadowOf(page.webView).reloadInvocations)
    }

    @Test
    fun theRewardPageBridgeOpensTheScreensItsMessagesName() {
        Ui.login()
        val page = page<ActivityWebViewReward>("reward_id" to "101")
        // The reward page's url is the server url, wechat/reward/ and the reward id, with the
        // session token as a query parameter.
        assertEquals("${StandIn.url}/wechat/reward/101?token=${CustomConfig.instance.token}", shadowOf(page.webView).lastLoadedUrl)
        bridge(page, "rewardMakeDispute", "104")
        assertEquals("makeDispute", started(page).getStringExtra("cancelType"))
        // makeDispute opens the cancel screen at once, but giving up a performance or a bid first
        // asks through a custom dialog, and no screen starts until that dialog is confirmed.
        bridge(page, "rewardGiveUpPerform", "104")
        assertEquals(null, Ui.next(page))
        confirmCustomDialog()
        assertEquals("cancelPerform", started(page).getStringExtra("cancelType"))
        bridge(page, "rewardGiveUpBid", "101")
        confirmCustomDialog()
        started(page).let { assertEquals(ActivityRewardCancel::class.java.name, it.component!!.className); assertEquals("cancelBid", it.getStringExtra("cancelType")) }
        // eventReleaseForReward opens the release screen keyed by a perform id, not an event id.
        bridge(page, "eventReleaseForReward", "2")
        started(page).let { assertEquals(ActivityReleaseEvent::class.java.name, it.component!!.className); assertEquals("2", it.getStringExtra("reward_perform_id")) }
        bridge(page, "eventDetail", "201")
        assertEquals(ActivityWebViewEvent::class.java.name, started(page).component!!.className)
        bridge(page, "bidList", "101")
        assertEquals(ActivityBidList::class.java.name, started(page).component!!.className)
        // showReason takes a title and a text, and the text goes into the dialog's tv_content.
        bridge(page, "showReason", "驳回原因", "材料不全")
        assertEquals("材料不全", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text)
    }

    @Test
    fun bidMessagesAskForLoginThenCertification() {
        val page = page<ActivityWebViewReward>("reward_id" to "101")
        // Without a token, a bid leads to login.
        bridge(page, "rewardBid", "101")
        assertEquals(ActivityLogin::class.java.name, started(page).component!!.className)
        Ui.login()
        // Logged in but not certified, the page asks first, and the dialog's button opens the
        // first certification step.
        bridge(page, "rewardBid", "101")
        Ui.clickInDialog("去认证")
        assertEquals(ActivityCertificationFirstStep::class.java.name, started(page).component!!.className)
        // is_certification -1 gives a toast instead of the dialog, and 1 lets the bid screen open
        // with the reward id.
        CustomConfig.instance.currentUser!!.put("is_certification", "-1")
        bridge(page, "rewardBid", "101")
        assertEquals(page.getString(R.string.msg_confirm_to_cert_for_bid), Ui.toast())
        CustomConfig.instance.currentUser!!.put("is_certification", "1")
        bridge(page, "rewardBid", "101")
        started(page).let { assertEquals(ActivityBid::class.java.name, it.component!!.className); assertEquals("101", it.getStringExtra("reward_id")) }
    }

    @Test
    fun theEventPageChangesTheEventThroughTheStandIn() {
        Ui.login()
        // Copies made through a JSON string are separate objects; StandIn.server keeps these same
        // references, so their status can be read here after the page's requests.
        val draft = JSONObject(server.events[1].toString()).put("id", 290)
        val open = JSONObject(server.events[0].toString()).put("id", 291)
        server.events.add(draft); server.events.add(open)
        val watcher = Watcher().also { EventBus.getDefault().register(it) }
        val page = page<ActivityWebViewEvent>("event_id" to "290")
        assertEquals("${StandIn.url}/wechat/event/290?token=${CustomConfig.instance.token}", shadowOf(page.webView).lastLoadedUrl)
        // Release sends draft 290 to review, and the page posts EventRefreshEventList once the
        // reply arrives, which is what each wait counts.
        bridge(page, "eventRelease", "290")
        StandIn.waitFor { watcher.lists == 1 }
        assertEquals("IN_REVIEW", draft.getString("status"))
        // Cancel sends its request only after the custom dialog is confirmed.
        bridge(page, "eventCancel", "291")
        confirmCustomDialog()
        StandIn.waitFor { watcher.lists == 2 }
        assertEquals("CANCEL", open.getString("status"))
        // 291 is cancelled by now, so the delete removes it, while the delete of event 201 is
        // refused and the server's message shows as a toast.
        bridge(page, "eventDelete", "291")
        StandIn.waitFor { watcher.lists == 3 }
        assertTrue(server.events.none { it.getInt("id") == 291 })
        bridge(page, "eventDelete", "201")
        StandIn.waitFor { Ui.toast() == "只能删除草稿或已取消的活动" }
    }

    @Test
    fun theEventPageOpensItsScreensAndShowsTheQrCode() {
        Ui.login()
        val page = page<ActivityWebViewEvent>("event_id" to "201")
        // eventEdit, eventReview and joinerList only open screens, and joinerList passes the
        // status through as event_status.
        bridge(page, "eventEdit", "201")
        assertEquals(ActivityReleaseEvent::class.java.name, started(page).component!!.className)
        bridge(page, "eventReview", "201")
        assertEquals(ActivityWebViewReview::class.java.name, started(page).component!!.className)
        bridge(page, "joinerList", "201", "IN_RECRUIT")
        started(page).let { assertEquals(ActivityEventJoinList::class.java.name, it.component!!.className); assertEquals("IN_RECRUIT", it.getStringExtra("event_status")) }
        // eventQRCode takes the event name and the code text, and shows a dialog with the code
        // drawn as a 500 px wide bitmap.
        bridge(page, "eventQRCode", "长者健康讲座", "SIGNIN-201")
        val root = Ui.latestDialog().window!!.decorView
        // Walks the dialog's views level by level, each step listing the children of the previous
        // level until a level comes out empty; the first ImageView that holds a bitmap is the
        // code.
        val qr = generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<ImageView>().first { it.drawable is BitmapDrawable }
        assertEquals(500, (qr.drawable as BitmapDrawable).bitmap.width)
        // Saving needs mounted external storage, and the picture lands as a .jpg in the public
        // DCIM directory.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Ui.clickInDialog("保存二维码")
        assertEquals("保存成功", Ui.toast())
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles()!!.any { it.name.endsWith(".jpg") })
    }

    @Test
    fun shareAsksForTheChainAndTellsWhenWeChatIsMissing() {
        Ui.login()
        val page = page<ActivityWebViewEvent>("event_id" to "201")
        // share takes a title, an image url, a page url and a mini-program path; the first wait
        // shows that the page reached StandIn.server's chains before it offers its two share
        // choices.
        bridge(page, "share", "长者健康讲座", "${StandIn.url}/files/6/event1.png", "${StandIn.url}/wechat/event/201", "/page/home/index?shareType=event&id=201")
        StandIn.waitFor { server.chains.isNotEmpty() }
        StandIn.waitFor { (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as? android.app.AlertDialog)?.let { shadowOf(it).items?.size == 2 } == true }
        // Choice 0 ends in the toast for a missing WeChat client.
        Ui.choose(0)
        assertEquals("您还未安装微信客户端", Ui.toast())
        val reply = SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK }
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // WXEntryActivity finishes on an ERR_OK share reply.
        entry.onResp(reply)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun eventContentShowsTheQueuedDialogOnceForThisEventAndStatus() {
        Ui.login()
        val queue = JSONArray()
            .put(JSONObject().put("event_id", "201").put("status", "TO_REVIEW").put("event_name", "长者健康讲座").put("msg", "活动已结束").put("img_url", "").put("qr_code", ""))
            .put(JSONObject().put("event_id", "201").put("status", "TO_REVIEW").put("event_name", "长者健康讲座").put("msg", "第二条").put("img_url", "").put("qr_code", ""))
            .put(JSONObject().put("event_id", "999").put("status", "TO_REVIEW").put("event_name", "别的活动").put("msg", "x").put("img_url", "").put("qr_code", ""))
        // Queues three dialogs: two for event 201 in TO_REVIEW and one for event 999.
        MMKV.mmkvWithID("config").encode(Constants.KV_DIALOG_EVENT, queue.toString())
        val page = page<ActivityWebViewEvent>("event_id" to "201")
        // eventContent shows one dialog for this event and status and drops every entry that
        // matches them, so 3 entries leave 1, the one for 999.
        bridge(page, "eventContent", "201", "TO_REVIEW")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("填写活动回顾", dialog.findViewById<TextView>(R.id.btn_confirm).text)
        val left = JSONArray(MMKV.mmkvWithID("config").decodeString(Constants.KV_DIALOG_EVENT))
        assertEquals(1, left.length())
        assertEquals("999", left.getJSONObject(0).getString("event_id"))
        // For TO_REVIEW, the dialog's confirm button opens ActivityReleaseReview.
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(ActivityReleaseReview::class.java.name, started(page).component!!.className)
    }

    @Test
    fun theReviewPageKeepsAnEmptyTokenEmptyAndOpensTheReviewEditor() {
        val page = page<ActivityWebViewReview>("event_id" to "203")
        // No login has happened, so the token is empty and the url ends in token= with nothing
        // after it.
        assertEquals("${StandIn.url}/wechat/event/review/203?token=", shadowOf(page.webView).lastLoadedUrl)
        bridge(page, "addReview", "203")
        assertEquals("203", started(page).getStringExtra("event_id"))
        // editReview passes the review id as event_review_id, in addition to the event id that
        // addReview passes.
        bridge(page, "editReview", "203", "7")
        assertEquals("7", started(page).getStringExtra("event_review_id"))
    }
}
