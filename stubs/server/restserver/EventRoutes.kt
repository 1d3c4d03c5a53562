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

fun RestStandIn.eventRoutes() {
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
