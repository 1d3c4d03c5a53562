// The REST stand-in's account endpoints: org/user/* and the unread count.
package restserver

import org.json.JSONObject

private fun RestStandIn.byName(name: String) = users.firstOrNull { it.getString("username") == name }

fun RestStandIn.userRoutes() {
    route("user/login", auth = false) { c ->
        val name = c.str("username") ?: return@route Reply(BAD_REQUEST, "请输入账号")
        val pwd = c.str("password") ?: return@route Reply(BAD_REQUEST, "请输入密码")
        val user = byName(name)?.takeIf { it.getString("password") == pwd }
            ?: return@route Reply(REFUSED, "账号或密码错误")
        Reply(OK, "登录成功", issueToken(user))
    }
    route("user/register", auth = false) { c ->
        val mail = c.str("org_mail") ?: return@route Reply(BAD_REQUEST, "请输入邮箱")
        val name = c.str("username") ?: return@route Reply(BAD_REQUEST, "请输入账号")
        val pwd = c.str("password") ?: return@route Reply(BAD_REQUEST, "请输入密码")
        if (name.length < 6) return@route Reply(BAD_REQUEST, "请输入至少6位英文或数字")
        if (pwd.length < 8) return@route Reply(BAD_REQUEST, "请输入8位数以上密码")
        if (c.str("confirm_password") != pwd) return@route Reply(BAD_REQUEST, "两次输入的密码不一致")
        if (byName(name) != null) return@route Reply(REFUSED, "该账号已被注册")
        if (users.any { it.optString("org_mail") == mail }) return@route Reply(REFUSED, "该邮箱已被注册")
        val user = JSONObject().put("id", newId()).put("username", name).put("password", pwd)
            .put("nickname", name).put("cert_name", "").put("org_mail", mail).put("avatar", "").put("is_certification", "0")
            .put("is_admin", 0).put("permissions", org.json.JSONArray())
        users.add(user)
        Reply(OK, "注册成功", issueToken(user))
    }
    route("user/getInfo") { c -> Reply(OK, "ok", publicUser(c.user!!)) }
    route("user/bindJpushId") { c ->
        val id = c.str("jpush_id") ?: return@route Reply(BAD_REQUEST, "缺少推送ID")
        c.user!!.put("jpush_id", id).put("device", c.str("device") ?: "")
        Reply(OK, "绑定成功")
    }
    route("user/getVcodeByEmail", auth = false) { c ->
        val mail = c.str("email") ?: return@route Reply(BAD_REQUEST, "请输入组织邮箱")
        if (users.none { it.optString("org_mail") == mail }) return@route Reply(REFUSED, "该邮箱未注册")
        mailedCodes[mail] = (100000..999999).random().toString()
        Reply(OK, "验证码已发送")
    }
    route("user/resetPassword", auth = false) { c ->
        val mail = c.str("org_mail") ?: return@route Reply(BAD_REQUEST, "请输入邮箱")
        val code = c.str("vcode") ?: return@route Reply(BAD_REQUEST, "请输入验证码")
        val pwd = c.str("reset_password") ?: return@route Reply(BAD_REQUEST, "请输入新密码")
        if (mailedCodes[mail] != code) return@route Reply(REFUSED, "验证码错误")
        val user = users.first { it.optString("org_mail") == mail }
        mailedCodes.remove(mail)
        user.put("password", pwd)
        revokeTokens(user)
        Reply(OK, "重置成功", issueToken(user))
    }
    route("user/updatePassword") { c ->
        val old = c.str("old_password") ?: return@route Reply(BAD_REQUEST, "请输入旧密码")
        val new = c.str("new_password") ?: return@route Reply(BAD_REQUEST, "请输入新密码")
        val user = c.user!!
        if (user.getString("password") != old) return@route Reply(REFUSED, "旧密码错误")
        if (new.length < 8) return@route Reply(BAD_REQUEST, "密码长度不能少于8位数")
        user.put("password", new)
        revokeTokens(user)
        Reply(OK, "修改成功", issueToken(user))
    }
    route("user/logout") { c ->
        tokens.remove(c.token)
        c.user!!.remove("jpush_id")
        Reply(OK, "已退出")
    }
    // A renewal: the app renews a token before it expires while other requests still carry it, so
    // the old token stays valid until its own expiry.
    route("user/changeToken") { c ->
        Reply(OK, "ok", issueToken(c.user!!))
    }
    route("message/getUnread") { c ->
        Reply(OK, "ok", messages.count { it.getInt("user_id") == c.user!!.getInt("id") && it.getString("is_read") != "1" })
    }
}
