/*
 * Covers screens outside the main tabs: map navigation choices, the region and district pickers,
 * the permission request flow, image uploads that wait for the network, and the version, channel
 * and token headers together with the analytics identity. Each test builds its activity with
 * Robolectric after shaping the environment through shadows of the application, its package
 * manager and ConnectivityManager, or by editing the users in StandIn.server. LocateWatcher is
 * registered on the default EventBus and counts EventStartLocate posts, which is how the
 * permission test tells whether locating began.
 */
package com.braderel.douyaorg

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import com.braderel.douyaorg.base.App
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.SysConstants
import com.braderel.douyaorg.utils.EventMessage.EventStartLocate
import com.braderel.douyaorg.utils.GPSUtil
import com.braderel.douyaorg.views.ActivityAbout
import com.braderel.douyaorg.views.ActivityCertificationFirstStep
import com.braderel.douyaorg.views.ActivityFeedback
import com.braderel.douyaorg.views.ActivityLocate
import com.braderel.douyaorg.views.ActivityMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class MiscJobsTest : AppTest() {
    private val server = StandIn.server
    /**
     * A getter, so each use reads the current application from RuntimeEnvironment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The map page gets latitude and longitude as strings, plus a district name that it shows in
     * tv_district.
     */
    private fun mapPage() = Robolectric.buildActivity(ActivityMap::class.java, Intent().putExtra("latitude", "22.8170")
        .putExtra("longitude", "108.3665").putExtra("district", "青秀区")).setup().get()

    @Test
    fun theMapNavigatesWithTheInstalledAppOrItsStorePage() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.baidu.BaiduMap" })
        val map = mapPage()
        assertEquals("青秀区", map.findViewById<TextView>(R.id.tv_district).text)
        map.findViewById<View>(R.id.iv_navigate).performClick()
        // With that one navigation package installed, the chooser offers only its app.
        assertEquals(listOf("百度地图"), shadowOf(Ui.latestDialog()).items.map { it.toString() })
        Ui.choose(0)
        // The expected URI is built from the same GPSUtil.gcj02_To_Bd09 conversion the page
        // applies, not from fixed numbers.
        val bd = GPSUtil.gcj02_To_Bd09(22.817, 108.3665)
        assertTrue(Ui.next(map)!!.data.toString().startsWith("baidumap://map/direction?destination=latlng:${bd[0]},${bd[1]}"))
        shadowOf(app.packageManager).deletePackage("com.baidu.BaiduMap")
        // With the package removed, both apps are offered. checkActivities(true) makes an intent
        // with no matching activity fail to start, so choosing the first one ends in the toast
        // "打开应用商店失败".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app).checkActivities(true)
        val bare = mapPage()
        bare.findViewById<View>(R.id.iv_navigate).performClick()
        assertEquals(listOf("高德地图", "百度地图"), shadowOf(Ui.latestDialog()).items.map { it.toString() })
        Ui.choose(0)
        assertEquals("打开应用商店失败", Ui.toast())
    }

    @Test
    fun theRegionPickerReturnsTheMostSpecificLevel() {
        val none = Robolectric.buildActivity(ActivityLocate::class.java).setup().get()
        // Without location extras iv_next1 is hidden. With province and city extras, tv_city
        // starts at the given city.
        assertEquals(View.GONE, none.findViewById<View>(R.id.iv_next1).visibility)
        val locate = Robolectric.buildActivity(ActivityLocate::class.java,
            Intent().putExtra("location_province", "广西壮族自治区").putExtra("location_city", "南宁市")).setup().get()
        assertEquals("南宁市", locate.findViewById<TextView>(R.id.tv_city).text)
        fun tap(id: Int, name: String) = Ui.pick(locate.findViewById(id), name)
        tap(R.id.lv_province, "浙江省"); tap(R.id.lv_city, "杭州市"); tap(R.id.lv_district, "西湖区")
        Ui.click(locate.findViewById(R.id.btn_submit))
        // With province, city and district all picked, the result's adCode is the district's
        // "330106".
        assertEquals("330106", shadowOf(locate).resultIntent.getStringExtra("adCode"))
        Ui.click(locate.findViewById(R.id.btn_reset))
        tap(R.id.lv_province, "广西壮族自治区"); tap(R.id.lv_city, "柳州市")
        Ui.click(locate.findViewById(R.id.btn_submit))
        val result = shadowOf(locate).resultIntent
        // After reset only a province and city are picked, so adCode and adName come from the
        // city.
        assertEquals("450200", result.getStringExtra("adCode"))
        assertEquals("柳州市", result.getStringExtra("adName"))
    }

    @Test
    fun theDistrictPickerStartsAtTheGivenCodeAndReportsTheChoice() {
        Ui.login()
        // Marks user 0 with is_certification "-2" and a certification whose cert_ad_code is
        // "450203". The "detail" page resolves that code to its three region names.
        server.users[0].put("is_certification", "-2").put("certification", JSONObject().put("cert_name", "豆芽").put("cert_nickname", "豆芽")
            .put("cert_leader_name", "李四").put("cert_ad_code", "450203").put("cert_address", "a").put("cert_business_scope", "b")
            .put("cert_establish_time", "2015-3-1").put("cert_scale", "1").put("cert_description", "c").put("cert_img_id", "1")
            .put("cert_arr_org_type_id", "[1]"))
        val step = Robolectric.buildActivity(ActivityCertificationFirstStep::class.java, Intent().putExtra("type", "detail")).setup().get()
        val label = step.findViewById<TextView>(R.id.text_address_choose)
        // The label fills in only after the certification reply arrives, hence the wait.
        StandIn.waitFor { label.text.contains("鱼峰区") }
        step.findViewById<View>(R.id.btn_choose_address).performClick()
        Ui.confirmDialog()
        // Confirming the picker without changes keeps all three names, joined by spaces.
        assertEquals("广西壮族自治区 柳州市 鱼峰区", label.text.toString().trim())
    }

    /**
     * Counts each EventStartLocate posted while registered.
     */
    class LocateWatcher {
        var starts = 0
        @Subscribe fun on(e: EventStartLocate) { starts++ }
    }

    @Test
    fun screensAskForPhoneAndLocationAndOfferTheSettingsWhenRefusedForGood() {
        val watcher = LocateWatcher().also { EventBus.getDefault().register(it) }
        val perms = arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val refused = Robolectric.buildActivity(ActivityAbout::class.java).setup().get()
        // On the first build all three permissions are requested, and locating has not started.
        assertTrue(shadowOf(refused).lastRequestedPermission.requestedPermissions.toList().containsAll(perms.toList()))
        assertEquals(0, watcher.starts)
        // All three are denied under request code 999. The page then starts the settings dialog
        // holder for a result with the asserted request code.
        refused.onRequestPermissionsResult(999, perms, IntArray(3) { PackageManager.PERMISSION_DENIED })
        Ui.idle()
        val settings = shadowOf(refused).nextStartedActivityForResult
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", settings.intent.component!!.className)
        assertEquals(16061, settings.requestCode)
        // Cancelling the settings screen leads to the msg_denied_permission toast.
        shadowOf(refused).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(refused.getString(R.string.msg_denied_permission), Ui.toast())
        shadowOf(app).grantPermissions(*perms)
        // Once the permissions are granted, a fresh ActivityAbout posts EventStartLocate exactly
        // once.
        Robolectric.buildActivity(ActivityAbout::class.java).setup()
        assertEquals(1, watcher.starts)
    }

    @Test
    fun anUploadWaitsForTheNetworkAndAMissingFileIsNamed() {
        Ui.login()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Removes the active network and broadcasts the change before the page is built, so the
        // app has seen the offline state.
        shadowOf(cm).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Ui.idle()
        val page = Robolectric.buildActivity(ActivityFeedback::class.java).setup().get()
        // A path with no file behind it is named in the msg_invalid_file toast.
        page.saveImg("/no/such/photo.png")
        assertEquals(page.getString(R.string.msg_invalid_file, "/no/such/photo.png"), Ui.toast())
        val photo = Ui.photo(page, "later.png", 40, 30)
        val uploads = server.hits("image/upload")
        // Offline, saving a real photo opens the msg_no_network_for_upload dialog. After 300 ms
        // the image/upload count must still be unchanged.
        page.saveImg(photo.path)
        assertEquals(page.getString(R.string.msg_no_network_for_upload), shadowOf(Ui.latestDialog()).message)
        Thread.sleep(300); Ui.idle()
        assertEquals(uploads, server.hits("image/upload"))
        // Broadcasting a connected Wi-Fi network lets the held upload go out; the grid reaches two
        // cells and SysConstants.HAS_WIFI becomes true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val grid = page.findViewById<GridView>(R.id.gv_images)
        StandIn.waitFor { grid.adapter.count == 2 }
        assertTrue(SysConstants.HAS_WIFI)
    }

    @Test
    fun theAppSendsItsVersionAndChannelAndIdentifiesTheStoredUser() {
        // Waits until either CustomConfig or SysConstants reports the "official" channel.
        StandIn.waitFor { CustomConfig.instance.channel == "official" || SysConstants.APP_INSTALL_CHANNEL == "official" }
        Ui.login()
        (app as App).onCreate()
        assertEquals("org_demo", JAnalyticsInterface.identified!!.accountID)
        assertEquals("1", JAnalyticsInterface.identified!!.extraAttrs["userId"])
        val about = Robolectric.buildActivity(ActivityAbout::class.java).setup().get()
        StandIn.waitFor { about.findViewById<TextView>(R.id.tv_content).text.isNotEmpty() }
        // The last request must carry the app version, the channel and the stored token as
        // headers.
        assertEquals("1.0.0.1", server.lastHeaders["app-version"])
        assertEquals("official", server.lastHeaders["app-channel"])
        assertEquals(CustomConfig.instance.token, server.lastHeaders["token"])
    }
}
