/*
 * Drives the settings-side screens the way a user would, through Robolectric activities, Ui's
 * click and list helpers and StandIn.server's seeded data: the settings rows, the about page, the
 * balance with its transactions, a withdrawal with its bank account child screen, messages,
 * feedback with photos and the FAQ tree. Screens that load data are awaited with StandIn.waitFor
 * or Ui.row. Each started screen is checked by taking the next intent its activity queued, so the
 * asserts consume intents in the order the clicks made them. When a test edits server data, such
 * as accounts or messages, the app sees the change only on its next fetch.
 */
package com.braderel.douyaorg

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.douyaorg.utils.Message.MessageHelper
import com.braderel.douyaorg.views.ActivityAbout
import com.braderel.douyaorg.views.ActivityAccount
import com.braderel.douyaorg.views.ActivityBankAccount
import com.braderel.douyaorg.views.ActivityCertificationTips
import com.braderel.douyaorg.views.ActivityChangePassword
import com.braderel.douyaorg.views.ActivityFQA
import com.braderel.douyaorg.views.ActivityFeedback
import com.braderel.douyaorg.views.ActivityFeedbackSuccess
import com.braderel.douyaorg.views.ActivityLogin
import com.braderel.douyaorg.views.ActivityMessage
import com.braderel.douyaorg.views.ActivityMessageDetail
import com.braderel.douyaorg.views.ActivitySetting
import com.braderel.douyaorg.views.ActivityWebViewCommon
import com.braderel.douyaorg.views.ActivityWebViewEvent
import com.braderel.douyaorg.views.ActivityWithdraw
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class SettingsJobsTest : AppTest() {
    private val server = StandIn.server

    /**
     * Runs the activity through setup (create, start, resume, visible) with the given intent
     * before returning it.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T = Robolectric.buildActivity(cls, intent).setup().get()

    @Test
    fun settingsLeadToPasswordAboutAndFeedback() {
        val loggedOut = open(ActivitySetting::class.java)
        // Logged out, the password row leads to ActivityLogin instead of the password screen.
        loggedOut.findViewById<View>(R.id.rl_password).performClick()
        assertEquals(ActivityLogin::class.java.name, Ui.nextName(loggedOut))
        Ui.login()
        val setting = open(ActivitySetting::class.java)
        val rows = listOf(R.id.rl_password to ActivityChangePassword::class.java, R.id.rl_about to ActivityAbout::class.java,
            R.id.rl_feedback to ActivityFeedback::class.java)
        // Ui.nextName takes the next queued intent, so each click is checked against the one
        // screen it opened.
        for ((id, screen) in rows) {
            setting.findViewById<View>(id).performClick()
            assertEquals(screen.name, Ui.nextName(setting))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aboutShowsTheVersionTheLinksAndTheServersText() {
        // Repeated 30 times so the text runs past the screen, and Ui.click must scroll tv_privacy
        // into view before it counts as showing.
        server.about = "豆芽组织端帮助公益组织竞标悬赏项目、发布和管理活动。".repeat(30)
        val about = open(ActivityAbout::class.java)
        assertEquals("Version 1.0.0", about.findViewById<TextView>(R.id.tv_version).text)
        StandIn.waitFor { about.findViewById<TextView>(R.id.tv_content).text.toString() == server.about }
        Ui.click(about.findViewById(R.id.tv_privacy))
        assertEquals(ActivityWebViewCommon::class.java.name, Ui.nextName(about))
    }

    @Test
    fun theBalanceShowsItsAmountsAndTransactionsAndReloadsAfterAWithdrawal() {
        Ui.login()
        val controller = Robolectric.buildActivity(ActivityAccount::class.java).create()
        val account = controller.get()
        // A tap before the balance has come in does nothing.
        account.findViewById<View>(R.id.btn_withdraw).performClick()
        assertEquals(null, Ui.next(account))
        // The activity was only created for the early tap; now it is started, resumed and made
        // visible so the balance loads.
        controller.start().resume().visible()
        val rv = account.findViewById<RecyclerView>(R.id.rv_data)
        // Row 0 is the header that carries tv_avail, and transactions start at row 1, so 4 items
        // are the header plus three transactions.
        fun avail() = Ui.row(rv, 0).findViewById<TextView>(R.id.tv_avail).text.toString()
        StandIn.waitFor { rv.adapter?.itemCount == 4 && avail() == "5200.00" }
        assertEquals("-300.00", Ui.row(rv, 1).findViewById<TextView>(R.id.tv_amount).text)
        val income = Ui.row(rv, 3).findViewById<TextView>(R.id.tv_amount)
        assertEquals("+6000.00", income.text)
        // Income rows read with a plus sign in #41C993; outgoing rows have a minus sign and the
        // dark #333333 checked at the end.
        assertEquals(Color.parseColor("#41C993"), income.currentTextColor)
        Ui.row(rv, 1).findViewById<View>(R.id.iv_tips).performClick()
        // The tips icon on the first transaction opens an AlertDialog that holds the reason text.
        assertTrue(Ui.find(Ui.latestDialog().window!!.decorView, "银行卡号有误") != null)
        account.findViewById<View>(R.id.btn_withdraw).performClick()
        // Withdraw starts its screen for a result and passes the shown balance as the balance
        // extra.
        val request = shadowOf(account).nextStartedActivityForResult
        assertEquals("5200.00", request.intent.getStringExtra("balance"))
        // What the withdrawal did on the server: a new outgoing row on top, the rows below move down.
        server.accounts[0].put("avail_amount", "4700.00").getJSONArray("trans").put(org.json.JSONObject(
            server.accounts[0].getJSONArray("trans").getJSONObject(1).toString()).put("id", 5000).put("amount", "500.00").put("status", "IN_PROCESS"))
        // RESULT_OK makes the page fetch again: the header shows 4700.00 and the list grows to
        // five items, with the income row moving from row 3 to row 4.
        shadowOf(account).receiveResult(request.intent, Activity.RESULT_OK, null)
        awaitReplies()
        assertEquals("4700.00", avail())
        val (dark, green) = listOf("#333333", "#41C993").map { Color.parseColor(it) }
        assertEquals(listOf(dark, dark, dark, green), (1..4).map { Ui.row(rv, it).findViewById<TextView>(R.id.tv_amount).currentTextColor })
    }

    @Test
    fun aWithdrawalNeedsAnAccountAndAtLeastAHundred() {
        Ui.login()
        val withdraw = open(ActivityWithdraw::class.java, Intent().putExtra("balance", "5200.00"))
        Ui.click(withdraw.findViewById(R.id.btn_submit))
        // With no receiving account, submit only shows a toast.
        assertEquals("请添加收款号", Ui.toast())
        withdraw.findViewById<View>(R.id.et_account).performClick()
        // Tapping the account field opens ActivityBankAccount for a result; it is run here and its
        // result handed back by hand.
        val request = shadowOf(withdraw).nextStartedActivityForResult
        val bank = Robolectric.buildActivity(ActivityBankAccount::class.java, request.intent).setup().get()
        Ui.type(bank, R.id.et_bank_name, "工商银行"); Ui.type(bank, R.id.et_real_name, "豆芽公益服务社")
        Ui.type(bank, R.id.et_card_number, "6222020000008888")
        Ui.clickAndWait(bank, R.id.btn_submit) { bank.isFinishing }
        shadowOf(withdraw).receiveResult(request.intent, shadowOf(bank).resultCode, shadowOf(bank).resultIntent)
        val account = withdraw.findViewById<EditText>(R.id.et_account)
        // The card number 6222020000008888 shows only its first and last four digits, with the
        // middle groups masked.
        StandIn.waitFor { account.text.toString() == "6222 **** **** 8888" }
        val amount = withdraw.findViewById<EditText>(R.id.et_amount)
        // The amount field rewrites what is set: a lone point becomes 0., and 12.345 keeps two
        // decimals as 12.34.
        amount.setText(".")
        assertEquals("0.", amount.text.toString())
        amount.setText("12.345")
        assertEquals("12.34", amount.text.toString())
        // 12.34 is under the minimum, so submit stops at a toast.
        Ui.click(withdraw.findViewById(R.id.btn_submit))
        assertEquals("提现金额需要大于100元", Ui.toast())
        // Withdraw-all copies the balance extra, 5200.00, into the amount.
        Ui.click(withdraw.findViewById(R.id.btn_withdraw_all))
        assertEquals("5200.00", amount.text.toString())
        // StandIn.server's balance is raised so that a 1234567.89 request goes through; afterwards
        // it holds 2000000.00 − 1234567.89 = 765432.11.
        server.accounts[0].put("avail_amount", "2000000.00")
        amount.setText("1234567.89")
        Ui.clickAndWait(withdraw, R.id.btn_submit) { withdraw.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(withdraw).resultCode)
        assertEquals("765432.11", server.accounts[0].getString("avail_amount"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun messagesAreReadOneByOneOrAllAtOnceAndLeadToTheirSubjects() {
        Ui.login()
        server.messages.first { it.getInt("id") == 2 }.put("content", "请尽快完成组织认证，认证后才能参与竞标和发布活动。".repeat(30))
        val list = open(ActivityMessage::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rv_data)
        StandIn.waitFor { rv.adapter?.itemCount == 3 }
        fun dots() = (0..2).map { Ui.row(rv, it).findViewById<View>(R.id.is_read).visibility }
        // Row 0 is already read and hides its dot as INVISIBLE, which keeps its space; rows 1 and
        // 2 are unread.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE), dots())
        Ui.row(rv, 1).performClick()
        // Ui.start runs the intent that the row click queued, as the system would.
        val detail = Ui.start<ActivityMessageDetail>(Ui.next(list)!!)
        StandIn.waitFor { detail.findViewById<TextView>(R.id.tv_title).text == "认证提醒" }
        // Opening the detail marks message 2 as read on StandIn.server.
        assertEquals("1", server.messages.first { it.getInt("id") == 2 }.getString("is_read"))
        Ui.click(detail.findViewById(R.id.btn_detail))
        // awaitNext passes over any other screens started before ActivityCertificationTips.
        Ui.awaitNext(detail, ActivityCertificationTips::class.java)
        // Message 3 is opened straight from its message_id extra; its detail button shows only
        // after the message has loaded, and it leads to event 201's page.
        val event = Ui.start<ActivityMessageDetail>(Intent(detail, ActivityMessageDetail::class.java).putExtra("message_id", "3"))
        StandIn.waitFor { event.findViewById<View>(R.id.btn_detail).visibility == View.VISIBLE }
        event.findViewById<View>(R.id.btn_detail).performClick()
        assertEquals("201", Ui.awaitNext(event, ActivityWebViewEvent::class.java).getStringExtra("event_id"))
        // Read-all marks every message read on the server, sets MessageHelper.unread to zero and
        // hides every dot in the list.
        Ui.click(list.findViewById(R.id.tv_read_all))
        awaitReplies()
        assertTrue(server.messages.all { it.getString("is_read") == "1" } && MessageHelper.unread == 0)
        assertTrue(dots().none { it == View.VISIBLE })
    }

    @Test
    fun feedbackCarriesItsKindTextAndImages() {
        Ui.login()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val page = open(ActivityFeedback::class.java)
        Ui.click(page.findViewById(R.id.btn_submit))
        assertEquals("意见反馈填写不完整，请填写完成后再重新提交，谢谢。", Ui.toast())
        // Checking switchButton3 leaves switchButton1 unchecked, and switchButton3 is the switch
        // that sends the fbt_product_advice kind.
        page.findViewById<SwitchButton>(R.id.switchButton3).isChecked = true
        assertFalse(page.findViewById<SwitchButton>(R.id.switchButton1).isChecked)
        Ui.type(page, R.id.ed_content, "希望增加夜间模式")
        // tv_count shows the length of the typed text, 8 characters.
        assertEquals("8", page.findViewById<TextView>(R.id.tv_count).text)
        val grid = page.findViewById<GridView>(R.id.gv_images)
        // The grid always ends in an add cell. After a and b it holds 3 cells, removing cell 0
        // leaves 2, and adding c and d makes 4, of which 3 are photos sent with the feedback.
        for (name in listOf("a.png", "b.png")) Ui.addPhoto(page, grid, name)
        Ui.click(Ui.cell(grid, 0).findViewById(R.id.iv_close))
        assertEquals(2, grid.adapter.count)
        for (name in listOf("c.png", "d.png")) Ui.addPhoto(page, grid, name)
        Ui.click(page.findViewById(R.id.btn_submit))
        Ui.awaitNext(page, ActivityFeedbackSuccess::class.java)
        val sent = server.feedbacks.single()
        assertEquals("希望增加夜间模式", sent.getString("feedback"))
        assertEquals("fbt_product_advice", sent.getJSONArray("kinds").getString(0))
        assertEquals(3, sent.getJSONArray("images").length())
    }

    @Test
    fun theFaqTreeFoldsAndItsLeavesOpenTheirPages() {
        val faq = open(ActivityFQA::class.java, Intent().putExtra("type", "guide"))
        val rv = faq.findViewById<RecyclerView>(R.id.rv_data)
        // The guide FAQ arrives expanded: two parents, each followed by its one leaf, for 4 rows.
        StandIn.waitFor { rv.adapter?.itemCount == 4 }
        val names = Ui.texts(rv, R.id.tv_fqa_node)
        assertEquals(listOf("发布活动", "发布活动的步骤", "参与竞标", "如何竞标"), names)
        // Tapping the first parent folds away its leaf, leaving 3 rows with the second parent's
        // leaf now at row 2.
        Ui.row(rv, 0).findViewById<View>(R.id.ll_fqa_node).performClick()
        assertEquals(3, rv.adapter!!.itemCount)
        Ui.row(rv, 2).findViewById<View>(R.id.ll_fqa_node).performClick()
        // The leaf opens a page whose url extra is the server url with the wechat/guide path,
        // ending in 121.
        assertEquals("${StandIn.url}/wechat/guide/121", Ui.next(faq)!!.getStringExtra("url"))
    }
}
