// The REST stand-in's reward endpoints: the hall and search list, an organisation's rewards, the
// bid list, bidding and giving up, and the reward options.
package restserver

import org.json.JSONArray
import org.json.JSONObject

const val PAGE_SIZE = 10

/** One page of a list, in the shape the app's lists read: {data, current_page, last_page}. */
fun page(items: List<JSONObject>, c: Call): JSONObject {
    val last = maxOf(1, (items.size + PAGE_SIZE - 1) / PAGE_SIZE)
    val current = (c.str("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    return JSONObject().put("data", JSONArray(items.drop((current - 1) * PAGE_SIZE).take(PAGE_SIZE)))
        .put("current_page", current).put("last_page", last).put("total", items.size)
}

/** The code's region prefix: 450000 -> "45", 450100 -> "4501", 450102 -> "450102". */
fun regionPrefix(code: String): String = when {
    code.endsWith("0000") -> code.dropLast(4)
    code.endsWith("00") -> code.dropLast(2)
    else -> code
}

fun RestStandIn.ownBid(c: Call, reward: JSONObject): JSONObject? =
    bids.lastOrNull { it.getInt("reward_id") == reward.getInt("id") && it.getInt("user_id") == c.user!!.getInt("id") }

fun RestStandIn.rewardRoutes() {
    route("Option/getOptionRewardType", auth = false) { Reply(OK, "ok", options.getJSONArray("reward_types")) }
    route("reward/getList", auth = false) { c ->
        var list = rewards.filter { it.getString("status") != "CANCEL" }
        c.str("keyword")?.let { k -> list = list.filter { it.getString("title").contains(k) } }
        c.str("reward_type_id")?.let { t -> list = list.filter { it.optString("reward_type_id") == t } }
        c.str("amount")?.split(',')?.map { it.toDoubleOrNull() ?: 0.0 }?.let { (min, max) ->
            list = list.filter { it.getString("amount").toDouble() >= min && (max == 0.0 || it.getString("amount").toDouble() <= max) }
        }
        c.str("ad_code")?.let { code -> list = list.filter { it.getString("ad_code").startsWith(regionPrefix(code)) } }
        list = when (c.str("order_by")) {
            "t" -> list.sortedByDescending { it.getInt("duration_days") }
            "p" -> list.sortedByDescending { it.getInt("people_total") }
            else -> list.sortedByDescending { it.getInt("id") }
        }
        Reply(OK, "ok", page(list.map { hallItem(it) }, c))
    }
    route("reward/getMyList") { c ->
        val wanted = when (c.str("status")) {
            null -> null
            "IN_BID" -> setOf("IN_BID")
            "IN_PERFORM" -> setOf("WIN")
            "DONE" -> setOf("DONE")
            "CANCEL" -> setOf("CANCEL", "LOSE")
            else -> return@route Reply(BAD_REQUEST, "状态不正确")
        }
        val mine = bids.filter { it.getInt("user_id") == c.user!!.getInt("id") && (wanted == null || it.getString("status") in wanted) }
        Reply(OK, "ok", page(mine.sortedByDescending { it.getInt("id") }.mapNotNull { bid ->
            val r = reward(bid.getInt("reward_id")) ?: return@mapNotNull null
            val item = hallItem(r).put("my_status_text", MY_STATUS_TEXT[bid.getString("status")])
            if (bid.getString("status") in setOf("WIN", "DONE")) item.put("reward_perform", perform(r, bid))
            item
        }, c))
    }
    route("reward/getMyPerformList") { c ->
        val mine = bids.filter { it.getInt("user_id") == c.user!!.getInt("id") && it.getString("status") == "WIN" }
        Reply(OK, "ok", page(mine.mapNotNull { bid ->
            val r = reward(bid.getInt("reward_id")) ?: return@mapNotNull null
            JSONObject().put("id", bid.getString("id")).put("time_left_app", perform(r, bid).getString("time_left_app"))
                .put("reward", JSONObject().put("title", r.getString("title")).put("amount", r.getString("amount"))
                    .put("reward_type_text", rewardTypeName(r)).put("img_url", imageUrl(r)))
        }, c))
    }
    route("reward/getDetail", auth = false) { c ->
        val r = reward(c.str("id")?.toIntOrNull()) ?: return@route Reply(BAD_REQUEST, "悬赏不存在")
        Reply(OK, "ok", hallItem(r).put("content", r.getString("content")).put("user_join_list", JSONArray(bidsOf(r).map { bid ->
            val org = users.first { it.getInt("id") == bid.getInt("user_id") }
            JSONObject().put("org_user_info", JSONObject().put("cert_nickname", org.getString("nickname"))
                .put("avatar_img_url", org.optString("avatar")))
        })))
    }
    // The bid itself: the app posts it to reward/ with an empty action.
    route("reward") { c ->
        val r = reward(c.str("reward_id")?.toIntOrNull()) ?: return@route Reply(BAD_REQUEST, "悬赏不存在")
        if (c.user!!.optString("is_certification") != "1") return@route Reply(REFUSED, "请先完成组织认证")
        if (r.getString("status") != "IN_BID" || deadline(r) <= now()) return@route Reply(REFUSED, "该悬赏已截止竞标")
        if (ownBid(c, r)?.getString("status") == "IN_BID") return@route Reply(REFUSED, "已参与竞标")
        val content = c.str("content") ?: return@route Reply(BAD_REQUEST, "请填写竞标说明")
        val ids = (c.str("attachments") ?: "[]").trim('[', ']').split(',').mapNotNull { it.trim().toIntOrNull() }
        if (ids.any { !files.containsKey(it) }) return@route Reply(BAD_REQUEST, "附件不存在")
        bids.add(JSONObject().put("id", newId()).put("reward_id", r.getInt("id")).put("user_id", c.user.getInt("id"))
            .put("content", content).put("attachments", JSONArray(ids)).put("status", "IN_BID"))
        Reply(OK, "竞标成功")
    }
    fun giveUp(action: String, from: String, to: String?) = route("reward/$action") { c ->
        val r = reward(c.str("reward_id")?.toIntOrNull()) ?: return@route Reply(BAD_REQUEST, "悬赏不存在")
        val reason = c.str("reason") ?: return@route Reply(BAD_REQUEST, "请输入原因")
        val bid = ownBid(c, r)?.takeIf { it.getString("status") == from } ?: return@route Reply(REFUSED, "当前状态不能进行此操作")
        if (to != null) bid.put("status", to)
        bid.put("${action}_reason", reason)
        Reply(OK, "提交成功")
    }
    giveUp("cancelBid", "IN_BID", "CANCEL")
    giveUp("cancelPerform", "WIN", "CANCEL")
    giveUp("makeDispute", "WIN", null)
}
