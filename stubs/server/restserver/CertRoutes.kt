// The REST stand-in's certification endpoints. An organisation's is_certification moves as the
// real server's would: 0 not certified, -1 under review, -2 rejected (with a reason), 1 certified,
// 2 under review again after a resubmission. approve/reject act as the platform's reviewers.
package restserver

import org.json.JSONArray
import org.json.JSONObject

private val CERT_KEYS = listOf("cert_name" to "请输入组织全称", "cert_nickname" to "请输入组织简称", "cert_leader_name" to "请输入负责人姓名",
    "cert_ad_code" to "请选择机构所在地", "cert_address" to "请输入机构注册地址", "cert_business_scope" to "请输入经营范围",
    "cert_establish_time" to "请输入机构成立时间", "cert_scale" to "请选择机构规模", "cert_description" to "请输入机构简介",
    "cert_img_id" to "请上传机构经营许可证", "cert_arr_org_type_id" to "请选择机构类型")
private val PROFILE_KEYS = listOf("contact_person" to "请输入机构联系人", "contact_number" to "请输入联系人电话", "ad_code" to "请选择机构所在地",
    "address" to "请输入机构地址", "arr_org_realm_id" to "请选择工作领域", "is_invoice_offer" to "请选择是否提供慈善发票",
    "is_info_show" to "请选择信息是否公开", "avatar_img_id" to "请上传机构logo", "cover_img_id" to "请上传机构背景")

private fun names(options: JSONArray, ids: String): JSONArray {
    val wanted = JSONArray(ids).let { a -> (0 until a.length()).map { a.get(it).toString() } }
    return JSONArray((0 until options.length()).map { options.getJSONObject(it) }.filter { it.getString("id") in wanted }.map { it.getString("name") })
}

/** The first missing or invalid field among [keys], as a refusal. */
private fun RestStandIn.check(c: Call, keys: List<Pair<String, String>>, imageKeys: List<String>): Reply? {
    keys.firstOrNull { c.str(it.first) == null }?.let { return Reply(BAD_REQUEST, it.second) }
    imageKeys.firstOrNull { c.str(it)!!.toIntOrNull()?.let { id -> files.containsKey(id) } != true }?.let { return Reply(BAD_REQUEST, "图片不存在") }
    return null
}

private fun RestStandIn.saveCertification(c: Call) {
    val cert = JSONObject()
    CERT_KEYS.forEach { cert.put(it.first, c.str(it.first)) }
    c.user!!.put("certification", cert).put("cert_name", cert.getString("cert_name"))
    c.user.remove("approval_result")
}

private fun RestStandIn.saveProfile(c: Call) {
    val u = c.user!!
    PROFILE_KEYS.forEach { u.put(it.first, c.str(it.first)) }
    u.put("website", c.str("website") ?: "")
    u.put("avatar_img_url", fileUrl(c.str("avatar_img_id")!!.toInt())).put("cover_img_url", fileUrl(c.str("cover_img_id")!!.toInt()))
    u.put("avatar", u.getString("avatar_img_url"))
    u.put("arr_org_realm", names(options.getJSONArray("org_realms"), u.getString("arr_org_realm_id")))
}

/** A reviewer's decision on the user's pending certification. */
fun RestStandIn.approve(user: JSONObject) {
    user.put("is_certification", "1")
}

fun RestStandIn.reject(user: JSONObject, reason: String) {
    user.put("is_certification", "-2").put("approval_result", reason)
}

fun RestStandIn.certRoutes() {
    route("Option/getOptionOrgScale", auth = false) { Reply(OK, "ok", options.getJSONArray("org_scales")) }
    route("Option/getOptionOrgType", auth = false) { Reply(OK, "ok", options.getJSONArray("org_types")) }
    route("Option/getOptionOrgRealm", auth = false) { Reply(OK, "ok", options.getJSONArray("org_realms")) }
    route("user/checkForCertification") { c -> check(c, CERT_KEYS, listOf("cert_img_id")) ?: Reply(OK, "ok") }
    route("user/userInfoInit") { c ->
        if (c.user!!.getString("is_certification") != "0") return@route Reply(REFUSED, "已提交过认证")
        check(c, CERT_KEYS + PROFILE_KEYS, listOf("cert_img_id", "avatar_img_id", "cover_img_id"))?.let { return@route it }
        saveCertification(c)
        saveProfile(c)
        c.user.put("is_certification", "-1")
        Reply(OK, "提交成功，等待审核")
    }
    route("user/lastForCertification") { c ->
        val cert = c.user!!.optJSONObject("certification") ?: return@route Reply(REFUSED, "暂无认证资料")
        val scale = options.getJSONArray("org_scales").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .firstOrNull { it.getString("id") == cert.getString("cert_scale") }
        Reply(OK, "ok", JSONObject(cert.toString())
            .put("cert_arr_org_type", names(options.getJSONArray("org_types"), cert.getString("cert_arr_org_type_id")))
            .put("org_scale_name", scale?.getString("name") ?: "")
            .put("cert_img_path", fileUrl(cert.getString("cert_img_id").toInt()))
            .put("approval_result", c.user.optString("approval_result")))
    }
    route("user/submitCertification") { c ->
        val from = c.user!!.getString("is_certification")
        if (from !in setOf("-2", "1")) return@route Reply(REFUSED, "当前状态不能重新提交认证")
        check(c, CERT_KEYS, listOf("cert_img_id"))?.let { return@route it }
        saveCertification(c)
        c.user.put("is_certification", if (from == "1") "2" else "-1")
        Reply(OK, "提交成功，等待审核")
    }
    route("user/submitUserInfo") { c ->
        if (c.user!!.getString("is_certification") == "0") return@route Reply(REFUSED, "请先提交认证")
        check(c, PROFILE_KEYS, listOf("avatar_img_id", "cover_img_id"))?.let { return@route it }
        saveProfile(c)
        Reply(OK, "修改成功")
    }
}
