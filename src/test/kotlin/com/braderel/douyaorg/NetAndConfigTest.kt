/*
 * Checks the app's network and settings plumbing against StandIn.server: fetching the current user
 * through the App's api and then from its cache, saving and reloading CustomConfig through MMKV,
 * how ApiCallback sorts replies and Volley errors, the loading overlay's timeout and
 * DistrictUtil's lookups. The tests share singletons (CustomConfig.instance,
 * SysConstants.HAS_NETWORK and the default EventBus), so each one sets the values it relies on and
 * puts shared flags back.
 */
package com.braderel.douyaorg

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.braderel.douyaorg.base.App
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.SysConstants
import com.braderel.douyaorg.utils.DistrictUtil
import com.braderel.douyaorg.utils.EventMessage.EventTokenInvalid
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.views.ActivityAbout
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration

class NetAndConfigTest : AppTest() {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun readCurrentUserStoresTheUserAndThenServesTheCache() {
        // Only the token string goes into the config here, so currentUser is filled by the fetch
        // below and not by Ui.login.
        val login = StandIn.server.issueToken(StandIn.server.users[0])
        CustomConfig.instance.token = login.getString("token")
        val api = (app as App).api!!
        var got: JSONObject? = null
        api.readCurrentUser(true, object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) { got = resp }
            override fun onError(resp: JSONObject) = throw AssertionError(resp.toString())
        })
        // The first call goes to StandIn.server, so its callback only arrives once the main looper
        // runs.
        StandIn.waitFor { got != null }
        assertEquals("org_demo", CustomConfig.instance.currentUser!!.getString("username"))
        val hits = StandIn.server.hits("user/getInfo")
        var cached: JSONObject? = null
        // With false the callback runs before readCurrentUser returns, since cached is read with
        // no waiting, and the stored user (id 1) is served without another user/getInfo request.
        api.readCurrentUser(false, object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) { cached = resp }
            override fun onError(resp: JSONObject) = throw AssertionError(resp.toString())
        })
        assertEquals(1, cached!!.getInt("id"))
        assertEquals(hits, StandIn.server.hits("user/getInfo"))
    }

    @Test
    fun configSaveAndLoadRoundTrip() {
        val ci = CustomConfig.instance
        ci.token = "t1"; ci.tokenExpireTime = 99; ci.acceptPro = true; ci.smsFreezeUntil = 123L
        ci.currentUser = JSONObject().put("id", 7)
        ci.save()
        // load is looked up on the Companion class and made accessible, so it can build a fresh
        // instance from what save wrote.
        val load = CustomConfig.Companion::class.java.getDeclaredMethod("load", Context::class.java)
        load.isAccessible = true
        val back = load.invoke(CustomConfig.Companion, app) as CustomConfig
        assertEquals("t1", back.token)
        assertEquals(99, back.tokenExpireTime)
        assertTrue(back.acceptPro)
        assertEquals(123L, back.smsFreezeUntil)
        assertEquals(7, back.currentUser!!.getInt("id"))
        // Saving a null currentUser removes the currentUserInfo entry instead of storing an empty
        // value, and a reload then yields null.
        ci.currentUser = null
        ci.save()
        assertNull(MMKV.mmkvWithID("config").decodeString("currentUserInfo"))
        assertNull((load.invoke(CustomConfig.Companion, app) as CustomConfig).currentUser)
    }

    /**
     * Counts EventTokenInvalid posts; with EventBus's default posting mode the count rises inside
     * the post itself, so it can be read right after onResponse.
     */
    class TokenWatcher {
        var seen = 0
        @Subscribe fun on(e: EventTokenInvalid) { seen++ }
    }

    @Test
    fun apiCallbackTurnsTokenInvalidIntoAnEventAndNoReplyIntoAMessage() {
        val watcher = TokenWatcher()
        EventBus.getDefault().register(watcher)
        var success = false
        val errors = mutableListOf<String>()
        val cb = object : ApiCallback<Any>() {
            override fun onSuccess(resp: Any) { success = true }
            override fun onError(resp: JSONObject) { errors.add(resp.getString("msg")) }
        }
        // Code 50100 posts the event and calls neither handler: the errors list below holds only
        // the two network messages.
        cb.onResponse(JSONObject().put("code", 50100).put("msg", "x"))
        EventBus.getDefault().unregister(watcher)
        assertEquals(1, watcher.seen)
        assertTrue(!success)
        // HAS_NETWORK picks the text for a NoConnectionError: false gives the first expected
        // message and true the second.
        SysConstants.HAS_NETWORK = false
        cb.onErrorResponse(NoConnectionError())
        SysConstants.HAS_NETWORK = true
        cb.onErrorResponse(NoConnectionError())
        assertEquals(listOf("网络异常，请检查网络设置", "服务器异常，请稍后再试"), errors)
        // A handler that throws runs once, on a reply and on a JSON error body alike.
        var calls = 0
        val throwing = object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) { calls++; throw IllegalStateException() }
            override fun onError(resp: JSONObject) { calls++; throw IllegalStateException() }
        }
        runCatching { throwing.onResponse(JSONObject().put("code", 20000)) }
        // A VolleyError whose body is JSON with a msg field reaches onError, while code 20000
        // above reaches onSuccess.
        runCatching { throwing.onErrorResponse(VolleyError(NetworkResponse("""{"msg":"x"}""".toByteArray()))) }
        assertEquals(2, calls)
    }

    @Test
    fun aLoadTimesOutOnlyOnItsOwnTimer() {
        val page = Robolectric.buildActivity(ActivityAbout::class.java).setup().get()
        awaitReplies()
        val overlay = page.findViewById<View>(R.id.layout_loading)
        val looper = shadowOf(Looper.getMainLooper())
        // The first load ends at once, 10 seconds pass and a second one starts. At 25 seconds into
        // the second load (35 after the first) the overlay still shows, so the ended load's timer
        // does not fire. At 35 seconds into the second load the timeout toast has shown and the
        // overlay is hidden.
        page.loadStart(); page.loadEnd()
        looper.idleFor(Duration.ofSeconds(10))
        page.loadStart()
        looper.idleFor(Duration.ofSeconds(25))
        assertEquals(View.VISIBLE, overlay.visibility)
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("后台接口调用超时", Ui.toast())
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun districtUtilNamesCodesFromTheAreaData() {
        val d = DistrictUtil(app)
        assertEquals("广西壮族自治区", d.getProvinceName("450102"))
        assertEquals("南宁市", d.getCityName("450102"))
        assertEquals("青秀区", d.getDistrictName("450103"))
        assertEquals("广西壮族自治区 南宁市 兴宁区", d.getDistrictFullNameByCode("450102"))
        // A five-character code has no parent, so the lookup yields null.
        assertNull(d.getDistrictParentCode("45010"))
    }
}
