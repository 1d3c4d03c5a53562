/*
 * Tests the certification screens against the StandIn server. They cover the tips page for the
 * rejected, waiting and no-status cases, and the two form steps plus the third step that put the
 * user under review. They also cover resubmitting from stored data after a rejection, editing an
 * approved profile, and the overview page's links by status. Tests change demo directly or through
 * the restserver approve and reject helpers, then read it back after submits. choose drives the
 * list chooser screens the forms open and returns what those screens give back.
 */
package com.braderel.douyaorg

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.EventMessage.EventHomePushMine
import com.braderel.douyaorg.views.ActivityCertificationFirstStep
import com.braderel.douyaorg.views.ActivityCertificationLoading
import com.braderel.douyaorg.views.ActivityCertificationOverview
import com.braderel.douyaorg.views.ActivityCertificationSecondStep
import com.braderel.douyaorg.views.ActivityCertificationThirdStep
import com.braderel.douyaorg.views.ActivityCertificationTips
import com.braderel.douyaorg.views.ActivityMain
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import restserver.approve
import restserver.reject

class CertJobsTest : AppTest() {
    private val server = StandIn.server
    /**
     * A getter, so it reads server.users[0] again on every access.
     */
    private val demo get() = server.users[0]

    @Before
    fun permissions() {
        // Granted up front, so the photo and file steps skip the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /** Runs the chooser screen the activity opened: taps row [index] (rows load from the stand-in), confirms. */
    /** Taps rows [index] in the chooser the parent opened and submits; gives back the chooser's result. */
    private fun choose(parent: Activity, vararg index: Int): Intent? {
        // Set inside the Ui.child callback and returned after it.
        var result: Intent? = null
        Ui.child<Activity>(parent) { chooser ->
            val rv = chooser.findViewById<RecyclerView>(R.id.rv_data)
            // Waits for the three rows the server supplies before tapping any of them.
            StandIn.waitFor { rv.adapter?.itemCount == 3 }
            // Several indices select several rows, as with organisation types. With no index, the
            // current selection is submitted unchanged.
            index.forEach { Ui.row(rv, it).performClick() }
            chooser.findViewById<View>(R.id.btn_submit).performClick()
            result = shadowOf(chooser).resultIntent
        }
        return result
    }

    /**
     * A stored certification, used when a test starts from data already submitted. The
     * resubmission test expects the district text built from this cert_ad_code to contain 青秀区.
     */
    private fun certificationForm(): Map<String, String> = mapOf("cert_name" to "豆芽公益服务社", "cert_nickname" to "豆芽",
        "cert_leader_name" to "李四", "cert_ad_code" to "450103", "cert_address" to "民族大道1号", "cert_business_scope" to "助老",
        "cert_establish_time" to "2015-3-1", "cert_scale" to "2", "cert_description" to "服务长者", "cert_img_id" to "1",
        "cert_arr_org_type_id" to "[1, 2]")

    @Test
    fun theStatusPageFollowsTheCertificationState() {
        Ui.login()
        demo.put("certification", JSONObject(certificationForm()))
        // The tips page opened with status -2 shows this rejection reason once its reply has
        // loaded.
        server.reject(demo, "营业执照不清晰")
        val rejected = Robolectric.buildActivity(ActivityCertificationTips::class.java, Intent().putExtra("status", -2)).setup().get()
        StandIn.waitFor { rejected.findViewById<TextView>(R.id.tips2).text == "营业执照不清晰" }
        assertEquals("修改审核资料", rejected.findViewById<TextView>(R.id.btn_submit).text)
        rejected.findViewById<View>(R.id.btn_submit).performClick()
        // The rejected page's button opens the first-step form in detail mode.
        assertEquals("detail", Ui.next(rejected)!!.getStringExtra("type"))
        val waiting = Robolectric.buildActivity(ActivityCertificationTips::class.java, Intent().putExtra("status", -1)).setup().get()
        // With status -1, the button is hidden.
        assertEquals(View.GONE, waiting.findViewById<View>(R.id.btn_submit).visibility)
        val none = Robolectric.buildActivity(ActivityCertificationTips::class.java).setup().get()
        none.findViewById<View>(R.id.btn_submit).performClick()
        // With no status extra, the button starts the first step.
        assertEquals(ActivityCertificationFirstStep::class.java.name, Ui.nextName(none))
        EventBus.getDefault().post(EventHomePushMine())
        // Posting EventHomePushMine makes the tips page finish.
        assertTrue(none.isFinishing)
    }

    @Test
    fun certifyingGoesThroughBothStepsAndPutsTheOrganisationUnderReview() {
        Ui.login()
        val first = Robolectric.buildActivity(ActivityCertificationFirstStep::class.java, Intent().putExtra("type", "certification")).setup().get()
        Ui.click(first.findViewById(R.id.btn_submit))
        assertEquals("请输入组织全称", Ui.toast())
        Ui.type(first, R.id.cert_name, "豆芽公益服务社"); Ui.type(first, R.id.cert_nickname, "豆芽")
        Ui.type(first, R.id.cert_leader_name, "李四"); Ui.type(first, R.id.cert_address, "民族大道1号")
        Ui.type(first, R.id.cert_business_scope, "助老"); Ui.type(first, R.id.cert_description, "服务长者")
        // The address dialog is confirmed at its default selection, which produces the text
        // checked next.
        first.findViewById<View>(R.id.btn_choose_address).performClick(); Ui.confirmDialog()
        assertEquals("广东省 佛山市 南海区", first.findViewById<TextView>(R.id.text_address_choose).text.toString().trim())
        Ui.click(first.findViewById(R.id.btn_submit))
        // The name and address fields now pass, so the next missing field the form reports is the
        // founding time.
        assertEquals("请输入机构成立时间", Ui.toast())
        first.findViewById<View>(R.id.btn_choose_time).performClick(); Ui.confirmDialog()
        // Row 1 is the second scale option.
        first.findViewById<View>(R.id.btn_choose_scale).performClick(); choose(first, 1)
        assertEquals("10-50人", first.findViewById<TextView>(R.id.cert_scale).text)
        // Reopened on the chosen scale and submitted untouched, it gives back the same name.
        first.findViewById<View>(R.id.btn_choose_scale).performClick()
        assertEquals("10-50人", choose(first)!!.getStringExtra("cert_scale"))
        // Choosing rows 0 and 2 gives type ids [1, 3], which are checked on the intent sent to the
        // second step.
        first.findViewById<View>(R.id.btn_choose_type).performClick(); choose(first, 0, 2)
        Ui.click(first.findViewById(R.id.btn_submit))
        // The last check before moving on is the licence photo.
        assertEquals("请上传机构经营许可证", Ui.toast())
        Ui.addPhoto(first, first.findViewById(R.id.gv_images), "licence.png")
        Ui.click(first.findViewById(R.id.btn_submit))
        val toSecond = Ui.awaitNext(first, ActivityCertificationSecondStep::class.java)
        assertEquals("[1, 3]", toSecond.getStringExtra("cert_arr_org_type_id"))

        val second = Ui.start<ActivityCertificationSecondStep>(toSecond)
        Ui.click(second.findViewById(R.id.btn_next))
        assertEquals("请输入机构联系人", Ui.toast())
        Ui.type(second, R.id.contact_person, "李四"); Ui.type(second, R.id.contact_number, "13800000001")
        Ui.type(second, R.id.text_address, "民族大道1号"); Ui.type(second, R.id.website, "https://douya.example.org")
        second.findViewById<View>(R.id.btn_address).performClick(); Ui.confirmDialog()
        second.findViewById<View>(R.id.btn_choose_realm).performClick(); choose(second, 2)
        // Invoice offer takes the first option and info show the second, which the server stores
        // as is_info_show "0" (checked below).
        second.findViewById<View>(R.id.btn_is_invoice_offer).performClick(); Ui.choose(0)
        second.findViewById<View>(R.id.btn_is_info_show).performClick(); Ui.choose(1)
        for ((gridId, name) in listOf(R.id.gv_images1 to "logo.jpg", R.id.gv_images2 to "cover.jpg")) {
            val grid = second.findViewById<GridView>(gridId)
            // The two grids use different image view ids in their first cell. Tapping it starts a
            // camera capture.
            Ui.click(Ui.cell(grid, 0).findViewById(if (gridId == R.id.gv_images1) R.id.iv_image else R.id.iv_image2))
            val shot = shadowOf(second).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
            val out = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // Writes the photo to the file named by EXTRA_OUTPUT, in the app's Pictures directory,
            // before reporting RESULT_OK, as a camera would.
            Ui.photo(second, name).copyTo(File(second.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.lastPathSegment!!), true)
            shadowOf(second).receiveResult(shot.intent, Activity.RESULT_OK, null)
            // The grid grows from one cell to two once the photo is added.
            StandIn.waitFor { grid.adapter.count == 2 }
        }
        Ui.click(second.findViewById(R.id.btn_next))
        val third = Ui.start<ActivityCertificationThirdStep>(Ui.awaitNext(second, ActivityCertificationThirdStep::class.java))
        // By the time the third step is reached, the server already holds the user at -1.
        assertEquals("-1", demo.getString("is_certification"))
        assertEquals("0", demo.getString("is_info_show"))
        Ui.click(third.findViewById(R.id.btn_submit))
        Ui.awaitNext(third, ActivityMain::class.java)
        // After the third step's submit leads to ActivityMain, the cached currentUser also shows
        // -1.
        assertEquals("-1", CustomConfig.instance.currentUser!!.getString("is_certification"))
    }

    @Test
    fun aRejectedCertificationIsResubmittedFromItsLastData() {
        Ui.login()
        demo.put("certification", JSONObject(certificationForm()))
        server.reject(demo, "材料不全")
        val detail = Robolectric.buildActivity(ActivityCertificationFirstStep::class.java, Intent().putExtra("type", "detail")).setup().get()
        // In detail mode, the form fills itself from the stored certification.
        StandIn.waitFor { detail.findViewById<TextView>(R.id.cert_name).text.toString() == "豆芽公益服务社" }
        assertTrue(detail.findViewById<TextView>(R.id.text_address_choose).text.contains("青秀区"))
        Ui.type(detail, R.id.cert_description, "服务长者和儿童")
        Ui.click(detail.findViewById(R.id.btn_submit))
        Ui.awaitNext(detail, ActivityCertificationLoading::class.java)
        // Resubmitting sets the state to -1 again and stores the changed description.
        assertEquals("-1", demo.getString("is_certification"))
        assertEquals("服务长者和儿童", demo.getJSONObject("certification").getString("cert_description"))
    }

    @Test
    fun theProfileIsEditedAndTheUserReloads() {
        Ui.login()
        server.approve(demo)
        demo.put("contact_person", "李四").put("contact_number", "13800000001").put("ad_code", "450103").put("address", "民族大道1号")
            .put("website", "").put("is_invoice_offer", "1").put("is_info_show", "1").put("avatar_img_id", "1").put("avatar_img_url", server.fileUrl(1))
            .put("cover_img_id", "2").put("cover_img_url", server.fileUrl(2)).put("arr_org_realm_id", "[1]").put("arr_org_realm", org.json.JSONArray().put("扶贫济困"))
        // The cached user is set from server.publicUser, so the edit form can fill from it without
        // a request. The next check reads the field without waiting.
        CustomConfig.instance.currentUser = server.publicUser(demo)
        val edit = Robolectric.buildActivity(ActivityCertificationSecondStep::class.java, Intent().putExtra("type", "detail")).setup().get()
        assertEquals("李四", edit.findViewById<TextView>(R.id.contact_person).text.toString())
        Ui.type(edit, R.id.contact_person, "王五")
        Ui.click(edit.findViewById(R.id.btn_change))
        // Saving updates the cached currentUser with the new contact, and the page then finishes.
        StandIn.waitFor { CustomConfig.instance.currentUser!!.getString("contact_person") == "王五" }
        StandIn.waitFor { edit.isFinishing }
    }

    @Test
    fun theOverviewShowsTheStatusAndLeadsOn() {
        Ui.login()
        fun overview(status: String) = Robolectric.buildActivity(ActivityCertificationOverview::class.java, Intent().putExtra("cert_status", status)).setup().get()
        val ok = overview("cert_success")
        ok.findViewById<View>(R.id.btn_certification).performClick()
        // For cert_success, the certification button opens the detail form and the userInfo button
        // opens the second step.
        assertEquals("detail", Ui.next(ok)!!.getStringExtra("type"))
        ok.findViewById<View>(R.id.btn_userInfo).performClick()
        assertEquals(ActivityCertificationSecondStep::class.java.name, Ui.nextName(ok))
        val again = overview("cert_again")
        // cert_again shows its own status text.
        assertEquals("重新认证中", again.findViewById<TextView>(R.id.certification_status).text)
        again.findViewById<View>(R.id.btn_certification).performClick()
        // cert_again passes status -1 to the next screen, and cert_fail below passes -2.
        assertEquals(-1, Ui.next(again)!!.getIntExtra("status", 0))
        val fail = overview("cert_fail")
        fail.findViewById<View>(R.id.btn_certification).performClick()
        assertEquals(-2, Ui.next(fail)!!.getIntExtra("status", 0))
    }
}
