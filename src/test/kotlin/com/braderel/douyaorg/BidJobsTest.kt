/*
 * Drives the bidding screens against the StandIn server and checks the records it keeps. The tests
 * cover submitting a bid with uploaded attachments, listing the organisations that joined a
 * reward, and giving up or asking for intervention on a task. Activities are built with
 * Robolectric and driven through Ui helpers. Each test waits on server state, on view state, or on
 * EventBus events caught by Watcher. pick goes through the whole file-picker round trip, so
 * uploads pass through the app's own result handling.
 */
package com.braderel.douyaorg

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.douyaorg.utils.EventMessage.EventRefreshRewardList
import com.braderel.douyaorg.utils.EventMessage.EventRefreshWebView
import com.braderel.douyaorg.utils.FilePicker.FilePickerActivity
import com.braderel.douyaorg.views.ActivityBid
import com.braderel.douyaorg.views.ActivityBidList
import com.braderel.douyaorg.views.ActivityRewardCancel
import com.yanzhenjie.permission.bridge.BridgeActivity
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class BidJobsTest : AppTest() {
    private val server = StandIn.server

    /**
     * Records the refresh events that screens post after a successful submit. Tests register it on
     * the default bus, which AppTest makes fresh per test, and wait on seen.size.
     */
    class Watcher {
        val seen = mutableListOf<Any>()
        @Subscribe fun on(e: EventRefreshWebView) { seen.add(e) }
        @Subscribe fun on(e: EventRefreshRewardList) { seen.add(e) }
    }

    /** Picks a file through the app's file picker, as a person would, and hands the result back. */
    private fun pick(bid: ActivityBid, file: File) {
        // Kept so that the wait below ends only on a dialog this click opens, not on one left over
        // from an earlier pick.
        val before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        Ui.click(bid.findViewById(R.id.ll_upload))
        StandIn.waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before } }
        // The first option leads to the file picker, whose intent is then taken from the
        // started-for-result queue.
        Ui.choose(0)
        val request = shadowOf(bid).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<ListView>(R.id.lv_files)
        // Rows are matched by file name. first throws if the file is not listed, which fails the
        // test at this point.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it) == file.name }
        list.performItemClick(list, index, index.toLong())
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        // Passes the picker's result back with the original request intent, so ActivityBid handles
        // it as the reply to its own request.
        shadowOf(bid).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBidCarriesItsUploadedAttachmentsAndShowsAmongMyRewards() {
        Ui.loginCertified()
        val app = RuntimeEnvironment.getApplication()
        val dir = Environment.getExternalStorageDirectory().apply { mkdirs() }
        val plan = File(dir, "方案书.pdf").apply { writeText("竞标方案") }
        val budget = File(dir, "budget.txt").apply { writeText("预算") }
        val empty = File(dir, "empty.txt").apply { writeText("") }
        val notes = File(dir, "notes.txt").apply { writeText("说明") }
        val bid = Robolectric.buildActivity(ActivityBid::class.java, Intent().putExtra("reward_id", "101")).setup().get()
        val rv = bid.findViewById<RecyclerView>(R.id.rv_data)

        // Storage is not granted yet: AndPermission asks through its bridge screen, the person refuses.
        Ui.click(bid.findViewById(R.id.ll_upload))
        var ask: Intent? = null
        // Drains started activities until one targets BridgeActivity, discarding any others.
        // generateSequence stops at the first null.
        StandIn.waitFor { ask = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == BridgeActivity::class.java.name }; ask != null }
        val bridge = Ui.start<Activity>(ask!!)
        val request = shadowOf(bridge).lastRequestedPermission
        // Answers every requested permission with DENIED, using an array sized to match the
        // request.
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        StandIn.waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("权限申请", shadowOf(Ui.latestDialog()).title)
        // Granted only after the refusal, so the later picks skip the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val bidsBefore = server.hits("reward")
        Ui.click(bid.findViewById(R.id.btn_submit))
        // With no content yet, submitting sends nothing to the reward endpoint, so the hit count
        // is unchanged.
        assertEquals(bidsBefore, server.hits("reward"))
        // Ten characters repeated 16 times gives 160 characters of content.
        Ui.type(bid, R.id.ed_content, "我们有十年助老经验，".repeat(16))
        pick(bid, plan)
        StandIn.waitFor { bid.filesIds.size == 1 }
        // server.files maps an upload id to a pair whose first element is the file name.
        assertEquals("方案书.pdf", server.files[bid.filesIds[0].toInt()]!!.first)
        pick(bid, empty)
        // An empty file is refused with a toast and adds no row, so the list still has one item.
        StandIn.waitFor { Ui.toast() == "文件为空" }
        assertEquals(1, rv.adapter!!.itemCount)
        pick(bid, budget)
        StandIn.waitFor { bid.filesIds.size == 2 }
        pick(bid, notes)
        StandIn.waitFor { bid.filesIds.size == 3 }
        val last = Ui.row(rv, 2)
        assertEquals(View.VISIBLE, last.findViewById<View>(R.id.iv_delete).visibility)
        assertEquals(View.GONE, last.findViewById<ProgressBar>(R.id.progress_bar).visibility)
        // Files 1, 2 and 3 were uploaded; deleting row 0 should leave the ids of files 2 and 3, in
        // order.
        val kept = bid.filesIds.drop(1)
        Ui.click(Ui.row(rv, 0).findViewById(R.id.iv_delete))
        assertEquals(kept, bid.filesIds)

        val watcher = Watcher().also { EventBus.getDefault().register(it) }
        // Ends once the Watcher has caught two refresh events posted after the bid is accepted.
        Ui.clickAndWait(bid, R.id.btn_submit) { watcher.seen.size == 2 }
        val mine = server.bids.last()
        assertEquals(101, mine.getInt("reward_id"))
        assertEquals("IN_BID", mine.getString("status"))
        // The attachment ids the server stored must equal the kept ids, compared position by
        // position as ints.
        assertEquals(kept.map { it.toInt() }, (0..1).map { mine.getJSONArray("attachments").getInt(it) })
        assertTrue(bid.isFinishing)
    }

    @Test
    fun theBidListShowsTheOrganisationsThatJoined() {
        // Adds 19 users and IN_BID bids for reward 101 to the seeded one, which gives the count of
        // 20 awaited below.
        for (i in 1..19) {
            server.users.add(JSONObject().put("id", 500 + i).put("nickname", "组织$i").put("avatar", ""))
            server.bids.add(JSONObject().put("id", 500 + i).put("reward_id", 101).put("user_id", 500 + i).put("status", "IN_BID"))
        }
        val list = Robolectric.buildActivity(ActivityBidList::class.java, Intent().putExtra("reward_id", "101")).setup().get()
        StandIn.waitFor { list.findViewById<TextView>(R.id.tv_count).text.toString() == "20" }
        val grid = list.findViewById<android.widget.GridView>(R.id.gv_joiner)
        // The seeded organisation comes first and the added ones follow in insertion order, so
        // cell 19 holds the last one added.
        assertEquals("绿芽环保协会", Ui.cell(grid, 0).findViewById<TextView>(R.id.tv_nickname).text)
        assertEquals("组织19", Ui.cell(grid, 19).findViewById<TextView>(R.id.tv_nickname).text)
    }

    @Test
    fun givingUpAndAskingForInterventionChangeTheOrganisationsState() {
        Ui.login()
        val watcher = Watcher().also { EventBus.getDefault().register(it) }
        // Builds ActivityRewardCancel for a reward and cancel type, and checks the title it shows
        // for that type.
        fun cancel(type: String, reward: String, title: String): Activity {
            val page = Robolectric.buildActivity(ActivityRewardCancel::class.java,
                Intent().putExtra("reward_id", reward).putExtra("cancelType", type)).setup().get()
            assertEquals(title, page.findViewById<TextView>(R.id.bar_title).text)
            return page
        }
        val dispute = cancel("makeDispute", "104", "申请介入")
        Ui.click(dispute.findViewById(R.id.submit_text))
        // An empty reason only raises a toast.
        assertEquals("请输入原因", Ui.toast())
        Ui.type(dispute, R.id.ed_content, "对方未按约定验收")
        Ui.clickAndWait(dispute, R.id.submit_text) { watcher.seen.size == 1 }
        // performing is the server's own JSONObject for bid 2, so later changes made by the server
        // show in it without reloading.
        val performing = server.bids.first { it.getInt("id") == 2 }
        // The reason is stored under the cancel type followed by _reason.
        assertEquals("对方未按约定验收", performing.getString("makeDispute_reason"))
        val giveUp = cancel("cancelPerform", "104", "放弃任务")
        Ui.type(giveUp, R.id.ed_content, "人手不足")
        Ui.clickAndWait(giveUp, R.id.submit_text) { watcher.seen.size == 2 }
        // Giving up on the same reward sets that bid's status to CANCEL.
        assertEquals("CANCEL", performing.getString("status"))
    }
}
