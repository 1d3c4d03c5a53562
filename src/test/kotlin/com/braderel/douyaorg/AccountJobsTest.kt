/*
 * Runs the account screens end to end against StandIn.server: start-up with a saved consent,
 * login, registration, password reset, password change, logout and an invalid token. Each test
 * builds real activities with Robolectric, then checks CustomConfig.instance, the records in
 * server.users and the next activity the screen started. Field checks feed one bad input at a
 * time, so each expected message also fixes the order in which a screen validates its fields.
 */
package com.braderel.douyaorg

import android.content.Intent
import android.view.View
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.EventMessage.EventRefreshHome
import com.braderel.douyaorg.utils.EventMessage.EventTokenInvalid
import com.braderel.douyaorg.utils.Message.MessageHelper
import com.braderel.douyaorg.views.ActivityChangePassword
import com.braderel.douyaorg.views.ActivityForgetPwd
import com.braderel.douyaorg.views.ActivityLauncher
import com.braderel.douyaorg.views.ActivityLogin
import com.braderel.douyaorg.views.ActivityMain
import com.braderel.douyaorg.views.ActivityMessage
import com.braderel.douyaorg.views.ActivityRegister
import com.braderel.douyaorg.views.ActivityRegisterSuccess
import com.braderel.douyaorg.views.ActivitySetting
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper

class AccountJobsTest : AppTest() {
    private val server = StandIn.server
    /**
     * The first user record, read through a getter so each use sees the record as the server holds
     * it after changes.
     */
    private val demo get() = server.users[0]

    /**
     * Counts EventRefreshHome posts while registered, so a test can assert the home refresh was
     * sent exactly once.
     */
    class HomeWatcher {
        var refreshed = 0
        @Subscribe fun on(e: EventRefreshHome) { refreshed++ }
    }

    @Test
    fun laterStartsGoFromTheSplashToMainAndReloadTheUser() {
        Ui.login()
        // acceptPro is kept and currentUser cleared before the launcher starts, so the test
        // expects the launcher to load the user and the unread count again.
        CustomConfig.instance.apply { acceptPro = true; currentUser = null; save() }
        val launcher = Robolectric.buildActivity(ActivityLauncher::class.java).setup().get()
        // The wait needs both the user and an unread count; the main looper is then advanced 1100
        // ms so delayed posts up to that point run before the next activity is checked.
        StandIn.waitFor { CustomConfig.instance.currentUser != null && MessageHelper.unread > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(ActivityMain::class.java.name, Ui.nextName(launcher))
        assertEquals(2, MessageHelper.unread)
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPasswordsThenLogsInToTheTarget() {
        // The target names ActivityMessage by class name, and the last assertion expects login to
        // open it next.
        val target = Intent().setClassName("com.braderel.douyaorg", ActivityMessage::class.java.name)
        val login = Robolectric.buildActivity(ActivityLogin::class.java, Intent().putExtra("target", target)).setup().get()
        Ui.click(login.findViewById(R.id.login_button))
        assertEquals("请输入账号", Ui.toast())
        Ui.type(login, R.id.input_username, "org_demo")
        Ui.click(login.findViewById(R.id.login_button))
        assertEquals("请输入密码", Ui.toast())
        Ui.type(login, R.id.input_password, "wrong-password")
        Ui.clickAndWait(login, R.id.login_button) { Ui.toast() == "账号或密码错误" }
        // A refused password must not store a token.
        assertNull(CustomConfig.instance.token)

        // Registered only around the successful login, so refreshed counts that login's posts
        // alone.
        val watcher = HomeWatcher().also { EventBus.getDefault().register(it) }
        Ui.type(login, R.id.input_password, "douya2026")
        // Waits for both the saved user and a jpush_id on the server record.
        Ui.clickAndWait(login, R.id.login_button) { CustomConfig.instance.currentUser != null && demo.has("jpush_id") }
        EventBus.getDefault().unregister(watcher)
        // Expiry is compared in seconds, hence the division of the millisecond clock.
        assertTrue(CustomConfig.instance.tokenExpireTime > System.currentTimeMillis() / 1000)
        assertEquals("org_demo", CustomConfig.instance.currentUser!!.getString("username"))
        assertEquals(1, watcher.refreshed)
        assertEquals(ActivityMessage::class.java.name, Ui.nextName(login))
    }

    @Test
    fun registerValidatesInOrderThenCreatesTheAccount() {
        val reg = Robolectric.buildActivity(ActivityRegister::class.java).setup().get()
        // Each triple fills one field and names the message expected next, so the list is the
        // validation order: mail format, username, password, length, confirm; seven characters are
        // refused and eight pass.
        val steps = listOf(
            Triple(R.id.input_org_mail, "not-a-mail", "邮箱格式不符合"),
            Triple(R.id.input_org_mail, "new_org@example.org", "请输入账号"),
            Triple(R.id.input_username, "neworg", "请输入密码"),
            Triple(R.id.input_password, "1234567", "请输入8位数以上密码"),
            Triple(R.id.input_password, "12345678", "请输入确认密码"))
        Ui.click(reg.findViewById(R.id.button_register))
        assertEquals("请输入邮箱", Ui.toast())
        for ((id, text, toast) in steps) {
            Ui.type(reg, id, text)
            Ui.click(reg.findViewById(R.id.button_register))
            assertEquals(toast, Ui.toast())
        }
        // An existing username is expected to be refused by the server before the free one
        // succeeds.
        Ui.type(reg, R.id.input_confirm_password, "12345678")
        Ui.type(reg, R.id.input_username, "org_demo")
        Ui.clickAndWait(reg, R.id.button_register) { Ui.toast() == "该账号已被注册" }
        Ui.type(reg, R.id.input_username, "neworg")
        Ui.clickAndWait(reg, R.id.button_register) { CustomConfig.instance.currentUser?.optString("username") == "neworg" }
        // The new account must be stored on the server with the mail it was registered with.
        assertTrue(server.users.any { it.getString("username") == "neworg" && it.getString("org_mail") == "new_org@example.org" })
        assertEquals(ActivityRegisterSuccess::class.java.name, Ui.nextName(reg))
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        val forget = Robolectric.buildActivity(ActivityForgetPwd::class.java).setup().get()
        assertTrue(!forget.findViewById<View>(R.id.button_vcode).isClickable)
        Ui.type(forget, R.id.input_org_mail, "org_demo@example.org")
        Ui.clickAndWait(forget, R.id.button_vcode) { server.mailedCodes.containsKey("org_demo@example.org") }
        Ui.type(forget, R.id.input_vcode, "000000")
        Ui.type(forget, R.id.input_reset_password, "newpassword1")
        Ui.clickAndWait(forget, R.id.button_submit) { Ui.toast() == "验证码错误" }
        // The correct code is read from server.mailedCodes, which the code request above filled.
        Ui.type(forget, R.id.input_vcode, server.mailedCodes["org_demo@example.org"]!!)
        Ui.clickAndWait(forget, R.id.button_submit) { CustomConfig.instance.currentUser != null }
        assertEquals("newpassword1", demo.getString("password"))
        Ui.start<ActivityMain>(Ui.awaitNext(forget, ActivityMain::class.java))
        assertEquals("org_demo", CustomConfig.instance.currentUser?.getString("username"))
    }

    @Test
    fun changePasswordChecksItsFieldsAndTheOldPassword() {
        Ui.login()
        val oldToken = CustomConfig.instance.token
        val page = Robolectric.buildActivity(ActivityChangePassword::class.java).setup().get()
        // Fills all three fields and submits, so each call replaces what the last one typed.
        fun submit(old: String, new: String, confirm: String) {
            Ui.type(page, R.id.et_old_pwd, old); Ui.type(page, R.id.et_new_pwd, new); Ui.type(page, R.id.et_confirm_pwd, confirm)
            Ui.click(page.findViewById(R.id.btn_submit))
        }
        submit("", "", ""); assertEquals("请输入旧密码", Ui.toast())
        // Empty fields are refused first, then length, then mismatch; "short" has 5 characters,
        // below the 8 required.
        submit("douya2026", "short", "short"); assertEquals("密码长度不能少于8位数", Ui.toast())
        submit("douya2026", "newpassword1", "other-one"); assertEquals("新密码输入不一致，请重新输入", Ui.toast())
        submit("not-the-old", "newpassword1", "newpassword1")
        StandIn.waitFor { Ui.toast() == "旧密码错误" }
        submit("douya2026", "newpassword1", "newpassword1")
        StandIn.waitFor { Ui.toast() == "修改成功" }
        // A successful change must issue a new token with a future expiry, not just store the
        // password.
        assertNotEquals(oldToken, CustomConfig.instance.token)
        assertTrue(CustomConfig.instance.tokenExpireTime > System.currentTimeMillis() / 1000)
        assertEquals("newpassword1", demo.getString("password"))
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        Ui.login()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Selecting the mine tab creates FragmentHome3, so its labels can be checked after logout.
        main.findViewById<com.roughike.bottombar.BottomBar>(R.id.navigation).selectTabWithId(R.id.tab_home3)
        val setting = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        val watcher = HomeWatcher().also { EventBus.getDefault().register(it) }
        Ui.clickAndWait(setting, R.id.btn_logout) { CustomConfig.instance.token == null }
        EventBus.getDefault().unregister(watcher)
        assertNull(CustomConfig.instance.currentUser)
        // Logout must post exactly one home refresh, which resets the tab to the not-logged-in
        // name and an empty certification text.
        assertEquals(1, watcher.refreshed)
        assertEquals(ActivityLogin::class.java.name, Ui.nextName(setting))
        assertEquals("未登录", main.findViewById<android.widget.TextView>(R.id.tv_nickname).text)
        assertEquals("", main.findViewById<android.widget.TextView>(R.id.tv_cert_status).text)
        val again = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        // A settings screen opened after logout hides the logout button.
        assertEquals(View.GONE, again.findViewById<View>(R.id.btn_logout).visibility)
    }

    @Test
    fun anInvalidTokenSendsTheUserToLoginWithTheSessionCleared() {
        Ui.login()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // The asserts right after post expect the session to be cleared before post returns.
        EventBus.getDefault().post(EventTokenInvalid())
        assertNull(CustomConfig.instance.token)
        assertNull(CustomConfig.instance.currentUser)
        // Every started intent is drained, since the login screen need not be the first one.
        val intents = generateSequence { Ui.next(main) }.toList()
        assertTrue(intents.any { it.component?.className == ActivityLogin::class.java.name })
    }
}
