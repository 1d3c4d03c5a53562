// The REST stand-in's home endpoints: slides, the home summaries, the app version, the about
// text, the avatar and the uploads.
package restserver

import org.json.JSONArray
import org.json.JSONObject

/** Compares dotted versions: "1.10.0" is newer than "1.9.2". */
fun newer(a: String, b: String): Boolean {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}

fun RestStandIn.homeRoutes() {
    route("home/getSlideList", auth = false) {
        Reply(OK, "ok", JSONArray(slides.map {
            JSONObject().put("img_url", fileUrl(it.getInt("img_file"))).put("jump_type", it.getString("jump_type")).put("value", it.getString("value"))
        }))
    }
    // A guest's home shows empty summaries.
    route("home/getHomeRewardLists", auth = false) { c ->
        val mine = bids.filter { it.getInt("user_id") == c.user?.getInt("id") && it.getString("status") in setOf("IN_BID", "WIN") }
        val list = mine.mapNotNull { bid ->
            val r = reward(bid.getInt("reward_id")) ?: return@mapNotNull null
            val item = JSONObject().put("reward_id", r.getString("id")).put("title", r.getString("title"))
                .put("img_url", imageUrl(r))
            if (bid.getString("status") == "IN_BID") {
                item.put("status", "IN_BID").put("status_text", "竞标中").put("enroll_qty", bidsOf(r).size)
                    .put("bid_open_time", date(seedTime + r.getLong("bid_open_days") * 24 * 3600))
            } else {
                val p = perform(r, bid)
                item.put("status", "IN_PERFORM").put("status_text", "实施中")
                    .put("percent_people_completed", p.getInt("percent_people_completed"))
                    .put("percent_time_completed", p.getInt("percent_time_completed"))
            }
        }
        Reply(OK, "ok", JSONObject().put("reward_list", JSONArray(list)).put("total", list.size))
    }
    route("home/getHomeEventLists", auth = false) { c ->
        val active = setOf("IN_REVIEW", "IN_RECRUIT", "IN_SIGN_IN", "IN_PERFORM", "TO_REVIEW")
        val list = events.filter { it.getInt("user_id") == c.user?.getInt("id") && it.getString("status") in active }.map {
            JSONObject().put("id", it.getString("id")).put("event_name", it.getString("event_name"))
                .put("status", it.getString("status")).put("status_text", EVENT_STATUS_TEXT[it.getString("status")])
                .put("img_url", imageUrl(it))
        }
        Reply(OK, "ok", JSONObject().put("event_list", JSONArray(list)).put("total", list.size))
    }
    route("home/getAppUpgradeEdition", auth = false) { c ->
        val current = c.str("version") ?: return@route Reply(BAD_REQUEST, "缺少版本号")
        if (!newer(appVersion.getString("version"), current)) return@route Reply(OK, "ok", JSONObject().put("is_update", "No"))
        Reply(OK, "ok", JSONObject().put("is_update", "Yes").put("constraint", appVersion.getBoolean("constraint"))
            .put("version", appVersion.getString("version")).put("update_log", appVersion.getString("update_log"))
            .put("android_download_url", appVersion.getString("android_download_url")))
    }
    route("home/getAboutYifan", auth = false) { Reply(OK, "ok", about) }
    route("image/upload") { c -> upload(c, "img", image = true) }
    route("file/upload") { c -> upload(c, "file", image = false) }
    route("user/submitAvatar") { c ->
        val id = c.str("img_id")?.toIntOrNull()?.takeIf { files.containsKey(it) } ?: return@route Reply(BAD_REQUEST, "图片不存在")
        c.user!!.put("avatar", fileUrl(id))
        Reply(OK, "修改成功")
    }
}

private fun RestStandIn.upload(c: Call, field: String, image: Boolean): Reply {
    val (name, bytes) = c.uploads[field] ?: return Reply(BAD_REQUEST, "请选择要上传的文件")
    if (bytes.isEmpty()) return Reply(BAD_REQUEST, "文件为空")
    val id = newId()
    files[id] = name to bytes
    return Reply(OK, "上传成功", if (image) JSONObject().put("img_id", id.toString()).put("img_url", fileUrl(id))
    else JSONObject().put("file_id", id.toString()).put("file_path", fileUrl(id)))
}
