// The REST stand-in's balance, message, feedback and FAQ endpoints.
package restserver

import org.json.JSONArray
import org.json.JSONObject

fun RestStandIn.account(c: Call): JSONObject = accounts.firstOrNull { it.getInt("user_id") == c.user!!.getInt("id") }
    ?: JSONObject().put("user_id", c.user!!.getInt("id")).put("avail_amount", "0.00").put("in_trans_amount", "0.00")
        .put("withdraw_amount", "0.00").put("bank", JSONObject.NULL).put("trans", JSONArray()).also { accounts.add(it) }

private fun money(v: Double) = String.format("%.2f", v)

fun RestStandIn.accountRoutes() {
    route("user_account/getDetail") { c ->
        val a = account(c)
        Reply(OK, "ok", JSONObject().put("avail_amount", a.getString("avail_amount")).put("in_trans_amount", a.getString("in_trans_amount"))
            .put("withdraw_amount", a.getString("withdraw_amount")).put("bank_account_id", a.optJSONObject("bank")?.getString("id") ?: ""))
    }
    route("user_account/getTransList") { c ->
        val trans = account(c).getJSONArray("trans").let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
        Reply(OK, "ok", page(trans.sortedByDescending { it.getInt("id") }, c))
    }
    route("user_account/getBankInfo") { c -> Reply(OK, "ok", account(c).opt("bank") ?: JSONObject.NULL) }
    route("user_account/set") { c ->
        val bank = listOf("bank_name" to "请输入开户银行", "real_name" to "请输入户名", "card_number" to "请输入银行卡号")
        bank.firstOrNull { c.str(it.first) == null }?.let { return@route Reply(BAD_REQUEST, it.second) }
        if (!c.str("card_number")!!.all { it.isDigit() } || c.str("card_number")!!.length < 12) return@route Reply(BAD_REQUEST, "银行卡号不正确")
        val a = account(c)
        val saved = JSONObject().put("id", (a.optJSONObject("bank")?.getString("id") ?: newId().toString()))
        bank.forEach { saved.put(it.first, c.str(it.first)) }
        a.put("bank", saved)
        Reply(OK, "保存成功")
    }
    route("user_account/withdraw") { c ->
        val a = account(c)
        val bank = a.optJSONObject("bank")?.takeIf { it.getString("id") == c.str("bank_account_id") } ?: return@route Reply(BAD_REQUEST, "请添加收款账号")
        val amount = c.str("amount")?.toDoubleOrNull() ?: return@route Reply(BAD_REQUEST, "请输入提现金额")
        val avail = a.getString("avail_amount").toDouble()
        if (amount < 100) return@route Reply(BAD_REQUEST, "提现金额需要大于100元")
        if (amount > avail) return@route Reply(REFUSED, "可提现余额不足")
        a.put("avail_amount", money(avail - amount)).put("in_trans_amount", money(a.getString("in_trans_amount").toDouble() + amount))
        a.getJSONArray("trans").put(JSONObject().put("id", newId()).put("whereabouts", "2").put("amount", money(amount))
            .put("status", "IN_PROCESS").put("update_time", date(now())).put("type_name", "提现").put("remark", "").put("bank_name", bank.getString("bank_name")))
        Reply(OK, "申请提现成功")
    }
    fun mine(c: Call) = messages.filter { it.getInt("user_id") == c.user!!.getInt("id") }
    route("message/getList") { c -> Reply(OK, "ok", page(mine(c).sortedByDescending { it.getInt("id") }, c)) }
    route("message/readAll") { c ->
        mine(c).forEach { it.put("is_read", "1") }
        Reply(OK, "ok")
    }
    route("message/getDetail") { c ->
        val m = mine(c).firstOrNull { it.getString("id") == c.str("message_id") } ?: return@route Reply(BAD_REQUEST, "消息不存在")
        m.put("is_read", "1")
        Reply(OK, "ok", m)
    }
    route("app/submitFeedback") { c ->
        val kinds = listOf("fbt_performance_experience", "fbt_function_unusual", "fbt_product_advice", "fbt_others")
        if (kinds.none { c.str(it) == "1" }) return@route Reply(BAD_REQUEST, "请选择反馈类型")
        val text = c.str("feedback") ?: return@route Reply(BAD_REQUEST, "请填写反馈内容")
        val ids = JSONArray(c.str("arr_img_id") ?: "[]")
        if ((0 until ids.length()).any { !files.containsKey(ids.get(it).toString().toIntOrNull()) }) return@route Reply(BAD_REQUEST, "图片不存在")
        feedbacks.add(JSONObject().put("user_id", c.user!!.getInt("id")).put("feedback", text).put("images", ids)
            .put("kinds", JSONArray(kinds.filter { c.str(it) == "1" })))
        Reply(OK, "提交成功")
    }
    route("app/getGuideTree", auth = false) { Reply(OK, "ok", faq.getJSONArray("guide")) }
    route("app/getQuestionTree", auth = false) { Reply(OK, "ok", faq.getJSONArray("question")) }
}
