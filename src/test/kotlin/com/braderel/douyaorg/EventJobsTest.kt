/*
 * Tests the event screens against the StandIn server. They cover my-events lists and deleting a
 * draft, and choosing how to publish depending on login and certification. They also cover
 * publishing and editing an event, managing volunteers, and writing and editing an event review.
 * Screens post EventRefreshEventList after successful saves, and Watcher counts those events so a
 * test can wait for a submit to finish. Each test then checks the server's own JSONObjects, which
 * reflect its changes directly.
 */
package com.braderel.douyaorg

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps2d.model.LatLng
import com.braderel.douyaorg.base.FragmentEventListBase
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.EventMessage.EventRefreshEventList
import com.braderel.douyaorg.views.ActivityCertificationFirstStep
import com.braderel.douyaorg.views.ActivityEventJoinList
import com.braderel.douyaorg.views.ActivityLogin
import com.braderel.douyaorg.views.ActivityMyEventList
import com.braderel.douyaorg.views.ActivityReleaseEvent
import com.braderel.douyaorg.views.ActivityReleaseEventChoice
import com.braderel.douyaorg.views.ActivityReleaseEventFlow
import com.braderel.douyaorg.views.ActivityReleaseEventRewardList
import com.braderel.douyaorg.views.ActivityReleaseEventType
import com.braderel.douyaorg.views.ActivityReleaseReview
import com.braderel.douyaorg.views.ActivitySelectLocation
import com.braderel.douyaorg.views.ActivityWebViewEvent
import com.braderel.douyaorg.views.ActivityWebViewReview
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EventJobsTest : AppTest() {
    private val server = StandIn.server

    /**
     * Counts EventRefreshEventList posts. A test keeps one Watcher, so the count grows across
     * saves (1, then 2).
     */
    class Watcher {
        var lists = 0
        @Subscribe fun on(e: EventRefreshEventList) { lists++ }
    }

    @Test
    fun myEventsListByStatusAndADraftCanBeDeleted() {
        Ui.login()
        val page = Robolectric.buildActivity(ActivityMyEventList::class.java).setup().get()
        // The first list fragment on the page, whose RecyclerView shows the three seeded events.
        val all = page.supportFragmentManager.fragments.filterIsInstance<FragmentEventListBase>().first()
        val rv = all.requireView().findViewById<RecyclerView>(R.id.rv_data)
        StandIn.waitFor { rv.adapter?.itemCount == 3 }
        assertEquals(listOf("义诊回顾", "河道清洁预备会", "长者健康讲座"), Ui.texts(rv, R.id.tv_name))
        // Only row 0 is checked for a visible review button, which opens the review web view.
        val review = Ui.row(rv, 0).findViewById<View>(R.id.btn_review)
        assertEquals(View.VISIBLE, review.visibility)
        review.performClick()
        assertEquals(ActivityWebViewReview::class.java.name, Ui.nextName(page))
        Ui.row(rv, 2).performClick()
        assertEquals(ActivityWebViewEvent::class.java.name, Ui.nextName(page))
        // A long click on the draft row offers deletion, confirmed through the dialog button.
        Ui.row(rv, 1).performLongClick()
        Ui.clickInDialog("删除")
        StandIn.waitFor { rv.adapter?.itemCount == 2 }
        // The deleted row was event 202, which the server no longer holds.
        assertTrue(server.events.none { it.getInt("id") == 202 })
        // Copies event 0 under id 250. The list shows it only after EventRefreshEventList is
        // posted, which proves the page reloads on that event.
        server.events.add(org.json.JSONObject(server.events[0].toString()).put("id", 250).put("event_name", "新草稿"))
        EventBus.getDefault().post(EventRefreshEventList())
        StandIn.waitFor { rv.adapter?.itemCount == 3 }
    }

    @Test
    fun choosingHowToPublishFollowsLoginAndCertification() {
        val choice = Robolectric.buildActivity(ActivityReleaseEventChoice::class.java).setup().get()
        // When not logged in, choice 2 leads to the login screen.
        choice.findViewById<View>(R.id.btn_choice2).performClick()
        assertEquals(ActivityLogin::class.java.name, Ui.nextName(choice))
        Ui.login()
        val uncertified = Robolectric.buildActivity(ActivityReleaseEventChoice::class.java).setup().get()
        uncertified.findViewById<View>(R.id.btn_choice2).performClick()
        // A logged-in but uncertified user gets a dialog whose button leads to the first
        // certification step.
        Ui.clickInDialog("去认证")
        assertEquals(ActivityCertificationFirstStep::class.java.name, Ui.nextName(uncertified))
        // With is_certification "-1" on the cached user, choice 1 only shows a toast.
        CustomConfig.instance.currentUser!!.put("is_certification", "-1")
        val inReview = Robolectric.buildActivity(ActivityReleaseEventChoice::class.java).setup().get()
        inReview.findViewById<View>(R.id.btn_choice1).performClick()
        assertEquals(inReview.getString(R.string.msg_confirm_to_certDetail), Ui.toast())
        Ui.loginCertified()
        val ok = Robolectric.buildActivity(ActivityReleaseEventChoice::class.java).setup().get()
        ok.findViewById<View>(R.id.btn_choice2).performClick()
        assertEquals(ActivityReleaseEvent::class.java.name, Ui.nextName(ok))
        ok.findViewById<View>(R.id.btn_choice1).performClick()
        // For a certified user, choice 1 opens the list of rewards, and linking its single row
        // passes that reward's perform id "2".
        val list = Ui.start<ActivityReleaseEventRewardList>(Ui.next(ok)!!)
        val rv = list.findViewById<RecyclerView>(R.id.rv_data)
        StandIn.waitFor { rv.adapter?.itemCount == 1 }
        Ui.row(rv, 0).findViewById<View>(R.id.btn_link).performClick()
        assertEquals("2", Ui.next(list)!!.getStringExtra("reward_perform_id"))
    }

    @Test
    fun publishingAnEventValidatesTheFormThenCreatesAndReleasesIt() {
        Ui.loginCertified()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val form = Robolectric.buildActivity(ActivityReleaseEvent::class.java).setup().get()
        // Checks run in a fixed order: title, head count, then event type, cover and the rest.
        Ui.click(form.findViewById(R.id.btn_submit))
        assertEquals("请输入活动标题", Ui.toast())
        Ui.type(form, R.id.ed_event_name, "社区义卖")
        Ui.click(form.findViewById(R.id.btn_submit))
        assertEquals("请输入招募人数", Ui.toast())
        Ui.type(form, R.id.ed_event_qty, "15")
        Ui.click(form.findViewById(R.id.btn_event_start_time)); Ui.confirmDialog()
        Ui.click(form.findViewById(R.id.btn_event_end_time))
        // An end time earlier in the day than now: the picker's range limits the date, not the time.
        fun wheels(v: View): List<android.widget.NumberPicker> = (v as? android.widget.NumberPicker)?.let { listOf(it) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { wheels(g.getChildAt(it)) } }.orEmpty()
        // Sets every wheel to 0, giving 00:00. The form accepts this end time and moves on to the
        // type check.
        wheels(Ui.latestDialog().window!!.decorView).forEach { it.value = 0 }
        Ui.confirmDialog()
        assertEquals("00:00", form.findViewById<TextView>(R.id.btn_event_end_time).text)
        Ui.click(form.findViewById(R.id.btn_submit))
        assertEquals("请选择活动类型", Ui.toast())

        form.findViewById<View>(R.id.btn_choose_type).performClick()
        Ui.child<ActivityReleaseEventType>(form) { types ->
            val rv = types.findViewById<RecyclerView>(R.id.rv_data)
            StandIn.waitFor { rv.adapter?.itemCount == 3 }
            // Row 1 is the type stored later as event_type_id "2".
            Ui.row(rv, 1).performClick()
            types.findViewById<View>(R.id.btn_submit).performClick()
        }
        assertEquals("公益讲座", form.findViewById<TextView>(R.id.tx_event_type).text)
        form.findViewById<View>(R.id.btn_pick_address).performClick()
        Ui.child<ActivitySelectLocation>(form) { place ->
            place.placePoint(LatLng(22.817, 108.3665))
            Ui.type(place, R.id.et_address, "民族大道100号")
            place.findViewById<View>(R.id.btn_submit).performClick()
        }
        assertEquals("民族大道100号", form.findViewById<TextView>(R.id.tv_district).text)
        form.findViewById<View>(R.id.btn_add_event_flow).performClick()
        Ui.child<ActivityReleaseEventFlow>(form) { flow ->
            flow.findViewById<View>(R.id.btn_pick_time).performClick(); Ui.confirmDialog()
            Ui.type(flow, R.id.ed_content, "签到")
            flow.findViewById<View>(R.id.submit_text).performClick()
        }
        Ui.type(form, R.id.ed_detail_desc, "义卖所得捐给社区")
        Ui.click(form.findViewById(R.id.btn_submit))
        assertEquals("请上传活动封面", Ui.toast())

        form.findViewById<View>(R.id.btn_pick_photo).performClick()
        val pick = shadowOf(form).nextStartedActivityForResult
        val photo = Ui.photo(form, "cover.png", 400, 300)
        // Returns a 400x300 file as the picked image; the cover view becomes visible once it is
        // loaded.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        StandIn.waitFor { form.findViewById<View>(R.id.event_img).visibility == View.VISIBLE }

        val watcher = Watcher().also { EventBus.getDefault().register(it) }
        // One submit both creates and releases the event, leaving the server record at IN_REVIEW,
        // and posts one list refresh.
        Ui.clickAndWait(form, R.id.btn_submit) { watcher.lists == 1 }
        val created = server.events.last()
        assertEquals("社区义卖", created.getString("event_name"))
        assertEquals("IN_REVIEW", created.getString("status"))
        assertEquals("2", created.getString("event_type_id"))
        assertEquals("签到", created.getJSONArray("event_flow").getJSONObject(0).getString("text"))
        assertEquals("108.3665", created.getString("coordinate_x"))
        assertTrue(form.isFinishing)
    }

    @Test
    fun editingAnEventFillsTheFormAndSavesIt() {
        Ui.login()
        val form = Robolectric.buildActivity(ActivityReleaseEvent::class.java, Intent().putExtra("event_id", "201")).setup().get()
        StandIn.waitFor { form.findViewById<TextView>(R.id.ed_event_name).text.toString() == "长者健康讲座" }
        // When opened with an event_id, the form loads the event and labels its save button for
        // editing.
        assertEquals("修改活动", form.findViewById<TextView>(R.id.btn_save).text)
        assertEquals("2026-12-20 09:00", form.findViewById<TextView>(R.id.btn_event_start_time).text)
        Ui.type(form, R.id.ed_event_name, "长者健康讲座（第二期）")
        val watcher = Watcher().also { EventBus.getDefault().register(it) }
        Ui.clickAndWait(form, R.id.btn_save) { watcher.lists == 1 }
        assertEquals("长者健康讲座（第二期）", server.events.first { it.getInt("id") == 201 }.getString("event_name"))
        // Submitting an edited draft releases it.
        val event = server.events.first { it.getInt("id") == 201 }.put("status", "IN_DRAFT")
        val draft = Robolectric.buildActivity(ActivityReleaseEvent::class.java, Intent().putExtra("event_id", "201")).setup().get()
        StandIn.waitFor { draft.findViewById<TextView>(R.id.ed_event_name).text.isNotEmpty() }
        // The same Watcher is reused, so this second save takes the count to 2.
        Ui.clickAndWait(draft, R.id.btn_submit) { watcher.lists == 2 }
        assertEquals("IN_REVIEW", event.getString("status"))
    }

    @Test
    fun volunteersAreManagedThroughTheStandIn() {
        Ui.login()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val seeded = server.enrolments.first { it.getInt("id") == 3 }
        // Copies seeded enrolment 3 as 29 more volunteers with new ids and names.
        for (i in 1..29) server.enrolments.add(JSONObject(seeded.toString()).put("id", 300 + i).put("user_id", 300 + i).put("real_name", "志愿者$i"))
        val page = Robolectric.buildActivity(ActivityEventJoinList::class.java,
            Intent().putExtra("event_id", "201").putExtra("event_status", "IN_PERFORM")).setup().get()
        // The signed-in grid holds the one seeded signed-in enrolment, which shows the admin view.
        val signedIn = page.findViewById<GridView>(R.id.gv_joiner2)
        StandIn.waitFor { signedIn.adapter?.count == 1 }
        assertEquals(View.VISIBLE, Ui.cell(signedIn, 0).findViewById<View>(R.id.ll_admin).visibility)
        val joined = page.findViewById<GridView>(R.id.gv_joiner3)
        // Enrolment 3 sits at cell 0 and its 29 copies follow, so cell 29 is the last copy.
        assertEquals("志愿者29", Ui.cell(joined, 29).findViewById<TextView>(R.id.tv_nickname).text)
        joined.performItemClick(joined, 0, 0)
        // btn_2 in that volunteer's dialog sets enrolment 3's role_type_id to "2".
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_2).performClick()
        StandIn.waitFor { server.enrolments.first { it.getInt("id") == 3 }.getString("role_type_id") == "2" }
        signedIn.performItemClick(signedIn, 0, 0)
        // btn_1 on the signed-in volunteer signs enrolment 2 out, which moves it to the signed-out
        // grid, bringing that grid to two.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_1).performClick()
        StandIn.waitFor { server.enrolments.first { it.getInt("id") == 2 }.getString("sign") == "SIGN_OUT" }
        StandIn.waitFor { page.findViewById<GridView>(R.id.gv_joiner1).adapter?.count == 2 }
        val out = page.findViewById<GridView>(R.id.gv_joiner1)
        out.performItemClick(out, 0, 0)
        // btn_3 dials the volunteer's number, which needs the CALL_PHONE grant made above.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_3).performClick()
        val dial = Ui.next(page)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13900000001", dial.data.toString())
    }

    @Test
    fun anEventReviewIsWrittenThenEdited() {
        Ui.login()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val write = Robolectric.buildActivity(ActivityReleaseReview::class.java, Intent().putExtra("event_id", "203")).setup().get()
        Ui.click(write.findViewById(R.id.btn_submit))
        assertEquals("请输入活动感想", Ui.toast())
        // Three photos are added before the content, so the first submit's only failing check was
        // the missing text.
        for (name in listOf("a.png", "b.png", "c.png")) Ui.addPhoto(write, write.findViewById(R.id.gv_images), name)
        val watcher = Watcher().also { EventBus.getDefault().register(it) }
        Ui.type(write, R.id.ed_content, "大家收获很多")
        Ui.clickAndWait(write, R.id.btn_submit) { watcher.lists == 1 }
        val review = server.reviews.single()
        // img_lists is stored as a JSON string and holds all three photos. Writing the review also
        // moves event 203 to DONE_SUCCESS.
        assertEquals(3, org.json.JSONArray(review.getString("img_lists")).length())
        assertEquals("DONE_SUCCESS", server.events.first { it.getInt("id") == 203 }.getString("status"))
        val edit = Robolectric.buildActivity(ActivityReleaseReview::class.java,
            Intent().putExtra("event_id", "203").putExtra("event_review_id", review.getString("id"))).setup().get()
        // Opened with event_review_id, the form loads the existing review's content.
        StandIn.waitFor { edit.findViewById<TextView>(R.id.ed_content).text.toString() == "大家收获很多" }
        Ui.type(edit, R.id.ed_content, "大家收获很多，明年再办")
        // Waits on the server's live review object until it holds the new content.
        Ui.clickAndWait(edit, R.id.btn_submit) { review.getString("content") == "大家收获很多，明年再办" }
    }
}
