// The REST stand-in's event endpoints: an organisation's events and the status rules that
// decide what it may do with each.
package restserver

import org.json.JSONObject

fun RestStandIn.event(c: Call): JSONObject? {
    val id = (c.str("event_id") ?: c.str("id"))?.toIntOrNull() ?: return null
    return events.firstOrNull { it.getInt("id") == id }
}

/** The caller's own event, or the reply that refuses the request. */
fun RestStandIn.ownEvent(c: Call): Pair<JSONObject?, Reply?> {
    val e = event(c) ?: return null to Reply(BAD_REQUEST, "活动不存在")
    if (e.getInt("user_id") != c.user!!.getInt("id")) return null to Reply(REFUSED, "无权操作该活动")
    return e to null
}

/** An event as "my events" lists it. */
fun RestStandIn.eventItem(e: JSONObject): JSONObject = JSONObject()
    .put("id", e.getInt("id")).put("event_name", e.getString("event_name")).put("event_date", e.getString("event_date"))
    .put("event_start_time", e.getString("event_start_time"))
    .put("event_real_qty", enrolments.count { it.getInt("event_id") == e.getInt("id") })
    .put("is_reward", e.getString("is_reward")).put("status", e.getString("status")).put("img", imageUrl(e))

/** Reads the form the app sends for add and edit into [e]; returns the refusal, if any. */
fun RestStandIn.fillEvent(e: JSONObject, c: Call): Reply? {
    val required = listOf("event_name" to "请输入活动标题", "event_qty" to "请输入招募人数", "event_start_time" to "请选择活动开始时间",
        "event_end_time" to "请选择活动结束时间", "event_type_id" to "请选择活动类型", "address" to "请选择活动地址", "img_id" to "请上传活动封面")
    required.firstOrNull { c.str(it.first) == null }?.let { return Reply(BAD_REQUEST, it.second) }
    val imgId = c.str("img_id")!!.toIntOrNull()?.takeIf { files.containsKey(it) } ?: return Reply(BAD_REQUEST, "封面图片不存在")
    val (lng, lat) = (c.str("coordinate") ?: ",").split(',').let { it[0] to it.getOrElse(1) { "" } }
    val start = c.str("event_start_time")!!.split(' ')
    val flow = org.json.JSONArray(c.str("event_flow") ?: "[]")
    if (flow.length() == 0) return Reply(BAD_REQUEST, "活动流程不能为空")
    e.put("event_name", c.str("event_name")).put("event_qty", c.str("event_qty")).put("img_file", imgId)
        .put("event_date", start[0]).put("event_start_time", start.getOrElse(1) { "" })
        .put("event_end_time", c.str("event_end_time")!!.substringAfter(' ')).put("address", c.str("address"))
        .put("coordinate_x", lng).put("coordinate_y", lat).put("event_type_id", c.str("event_type_id"))
        .put("co_companys", c.str("co_companys") ?: "").put("detail_desc", c.str("detail_desc") ?: "").put("event_flow", flow)
    val perform = c.str("reward_perform_id")
    if (perform != null) {
        bids.firstOrNull { it.getString("id") == perform && it.getInt("user_id") == c.user!!.getInt("id") && it.getString("status") == "WIN" }
            ?: return Reply(REFUSED, "只能为实施中的悬赏发布活动")
    }
    e.put("reward_perform_id", perform ?: "").put("is_reward", if (perform != null) "1" else "0")
    return null
}

fun RestStandIn.eventRoutes() {
    route("Option/getOptionEventType", auth = false) { Reply(OK, "ok", options.getJSONArray("event_types")) }
    route("event/getMyList") { c ->
        val status = c.str("status")
        Reply(OK, "ok", page(events.filter { it.getInt("user_id") == c.user!!.getInt("id") && (status == null || it.getString("status") == status) }
            .sortedByDescending { it.getInt("id") }.map { eventItem(it) }, c))
    }
    fun add(action: String, status: String) = route("event/$action") { c ->
        val e = JSONObject().put("id", newId()).put("user_id", c.user!!.getInt("id")).put("status", status)
        fillEvent(e, c)?.let { return@route it }
        events.add(e)
        Reply(OK, "ok", JSONObject().put("id", e.getInt("id")))
    }
    add("add", "IN_DRAFT")
    add("addAndRelease", "IN_REVIEW")
    route("event/edit") { c ->
        val (e, refused) = ownEvent(c)
        if (e == null) return@route refused!!
        if (e.getString("status") !in setOf("IN_DRAFT", "IN_REVIEW", "IN_RECRUIT")) return@route Reply(REFUSED, "活动已开始，不能修改")
        val copy = JSONObject(e.toString())
        fillEvent(copy, c)?.let { return@route it }
        copy.keys().forEach { e.put(it, copy.get(it)) }
        if (c.str("release") == "1" && e.getString("status") == "IN_DRAFT") e.put("status", "IN_REVIEW")
        Reply(OK, "修改成功")
    }
    route("event/getDetail") { c ->
        val e = event(c) ?: return@route Reply(BAD_REQUEST, "活动不存在")
        val type = options.getJSONArray("event_types").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .firstOrNull { it.getString("id") == e.getString("event_type_id") }
        Reply(OK, "ok", JSONObject(e.toString()).put("img_id", e.optInt("img_file").toString()).put("img_url", imageUrl(e))
            .put("event_type_name", type?.getString("name") ?: "").put("status_text", EVENT_STATUS_TEXT[e.getString("status")]))
    }
    route("event/getEnrollList") { c ->
        val e = event(c) ?: return@route Reply(BAD_REQUEST, "活动不存在")
        val mine = enrolments.filter { it.getInt("event_id") == e.getInt("id") }
        fun of(sign: String) = org.json.JSONArray(mine.filter { it.getString("sign") == sign })
        Reply(OK, "ok", JSONObject().put("sign_out", of("SIGN_OUT")).put("sign_in", of("SIGN_IN")).put("join", of("JOIN")))
    }
    fun enrolment(action: String, change: (JSONObject) -> String?) = route("event/$action") { c ->
        val (e, refused) = ownEvent(c)
        if (e == null) return@route refused!!
        val who = enrolments.firstOrNull { it.getInt("event_id") == e.getInt("id") && it.getString("user_id") == c.str("user_id") }
            ?: return@route Reply(BAD_REQUEST, "该志愿者未报名此活动")
        change(who)?.let { return@route Reply(REFUSED, it) }
        Reply(OK, "操作成功")
    }
    enrolment("setPartner") { if (it.getString("role_type_id") == "2") "已是管理员" else { it.put("role_type_id", "2"); null } }
    enrolment("cancelPartner") { if (it.getString("role_type_id") != "2") "不是管理员" else { it.put("role_type_id", "1"); null } }
    enrolment("signOut") { if (it.getString("sign") != "SIGN_IN") "该志愿者未签到" else { it.put("sign", "SIGN_OUT"); null } }
    enrolment("cancelSignOut") { if (it.getString("sign") != "SIGN_OUT") "该志愿者未签退" else { it.put("sign", "SIGN_IN"); null } }
    route("event_review/getDetail") { c ->
        val r = reviews.firstOrNull { it.getString("event_id") == c.str("event_id") } ?: return@route Reply(BAD_REQUEST, "回顾不存在")
        val ids = org.json.JSONArray(r.getString("img_lists"))
        Reply(OK, "ok", JSONObject(r.toString()).put("img_lists", ids)
            .put("img_lists_url", org.json.JSONArray((0 until ids.length()).map { fileUrl(ids.getInt(it)) })))
    }
    route("event_review/add") { c ->
        val (e, refused) = ownEvent(c)
        if (e == null) return@route refused!!
        if (e.getString("status") != "TO_REVIEW") return@route Reply(REFUSED, "活动结束后才能回顾")
        val content = c.str("content") ?: return@route Reply(BAD_REQUEST, "请输入活动感想")
        reviews.add(JSONObject().put("id", newId()).put("event_id", e.getString("id")).put("content", content).put("img_lists", c.str("img_lists") ?: "[]"))
        e.put("status", "DONE_SUCCESS")
        Reply(OK, "发布成功")
    }
    route("event_review/edit") { c ->
        val r = reviews.firstOrNull { it.getString("id") == c.str("id") } ?: return@route Reply(BAD_REQUEST, "回顾不存在")
        if (events.first { it.getString("id") == r.getString("event_id") }.getInt("user_id") != c.user!!.getInt("id")) return@route Reply(REFUSED, "无权操作")
        r.put("content", c.str("content") ?: return@route Reply(BAD_REQUEST, "请输入活动感想")).put("img_lists", c.str("img_lists") ?: "[]")
        Reply(OK, "修改成功")
    }
    route("event/getChain") { c ->
        val e = event(c) ?: return@route Reply(BAD_REQUEST, "活动不存在")
        val chain = JSONObject().put("id", newId().toString()).put("event_id", e.getInt("id")).put("user_id", c.user!!.getInt("id"))
        chains.add(chain)
        Reply(OK, "ok", chain)
    }
    route("event/cancel") { c ->
        val (e, refused) = ownEvent(c)
        if (e == null) return@route refused!!
        if (e.getString("status") !in setOf("IN_REVIEW", "IN_RECRUIT")) return@route Reply(REFUSED, "活动已开始，不能取消")
        e.put("status", "CANCEL")
        Reply(OK, "活动已取消")
    }
    route("event/release") { c ->
        val (e, refused) = ownEvent(c)
        if (e == null) return@route refused!!
        if (e.getString("status") != "IN_DRAFT") return@route Reply(REFUSED, "只能发布草稿")
        e.put("status", "IN_REVIEW")
        Reply(OK, "发布成功，等待审核")
    }
    route("event/delete") { c ->
        val (e, refused) = ownEvent(c)
        if (e == null) return@route refused!!
        if (e.getString("status") !in setOf("IN_DRAFT", "CANCEL")) return@route Reply(REFUSED, "只能删除草稿或已取消的活动")
        events.remove(e)
        Reply(OK, "删除成功")
    }
}
