// The REST stand-in's derived views of its state: rewards, bids and events as the app's lists
// show them, and the images the seed names.
package restserver

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.CRC32
import java.util.zip.Deflater
import org.json.JSONObject

/** A 16x16 PNG of one colour ("RRGGBB"), for the seed's pictures. */
fun solidPng(hex: String): ByteArray {
    val rgb = ByteArray(3) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    val raw = ByteArrayOutputStream()
    repeat(16) { raw.write(0); repeat(16) { raw.write(rgb) } }
    val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val buf = ByteArray(4096)
    val zipped = ByteArrayOutputStream().apply { while (!deflater.finished()) write(buf, 0, deflater.deflate(buf)) }.toByteArray()
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
        val td = type.toByteArray() + data
        out.write(td)
        out.write(java.nio.ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
    }
    chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(16).putInt(16).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", zipped)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

private const val DAY = 24 * 3600L

fun RestStandIn.date(unix: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(unix * 1000))

fun RestStandIn.reward(id: Int?): JSONObject? = rewards.firstOrNull { it.getInt("id") == id }

fun RestStandIn.deadline(reward: JSONObject): Long = seedTime + reward.getLong("deadline_days") * DAY

/** Time left to bid, as the app shows it: "3天", "5小时", or "0秒" once past. */
fun RestStandIn.timeLeft(reward: JSONObject): String {
    val left = deadline(reward) - now()
    return when {
        left <= 0 -> "0秒"
        left >= DAY -> "${left / DAY}天"
        else -> "${left / 3600}小时"
    }
}

fun RestStandIn.rewardTypeName(reward: JSONObject): Any =
    reward.optString("reward_type_id").let { id ->
        options.getJSONArray("reward_types").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .firstOrNull { it.getString("id") == id }?.getString("name") ?: JSONObject.NULL
    }

fun RestStandIn.imageUrl(item: JSONObject): Any = item.optInt("img_file", 0).takeIf { it != 0 }?.let { fileUrl(it) } ?: JSONObject.NULL

fun RestStandIn.bidsOf(reward: JSONObject) = bids.filter { it.getInt("reward_id") == reward.getInt("id") && it.getString("status") != "CANCEL" }

/** Progress of a performing bid: people served and time spent, in percent. */
fun RestStandIn.perform(reward: JSONObject, bid: JSONObject): JSONObject {
    val people = 100 * bid.optInt("people_done") / maxOf(1, reward.getInt("people_total"))
    val time = 100 * bid.optInt("time_done_days") / maxOf(1, reward.getInt("duration_days"))
    val left = maxOf(0, reward.getInt("duration_days") - bid.optInt("time_done_days"))
    return JSONObject().put("id", bid.getInt("id")).put("percent_people_completed", people)
        .put("percent_time_completed", time).put("time_left_app", "${left}天")
}

/** A reward as the hall and search lists show it. */
fun RestStandIn.hallItem(reward: JSONObject): JSONObject = JSONObject()
    .put("id", reward.getInt("id")).put("title", reward.getString("title")).put("amount", reward.getString("amount"))
    .put("ad_code_detail", districtName(reward.getString("ad_code"))).put("time_left_app", timeLeft(reward))
    .put("status_text", STATUS_TEXT[reward.getString("status")]).put("reward_type_name", rewardTypeName(reward))
    .put("img_url", imageUrl(reward))

val STATUS_TEXT = mapOf("IN_BID" to "竞标中", "IN_BID_OPEN" to "开标中", "IN_PERFORM" to "实施中", "DONE" to "已完成", "CANCEL" to "已取消")
val MY_STATUS_TEXT = mapOf("IN_BID" to "竞标中", "WIN" to "实施中", "DONE" to "已完成", "CANCEL" to "已取消", "LOSE" to "未中标")
val EVENT_STATUS_TEXT = mapOf("IN_REVIEW" to "审核中", "IN_RECRUIT" to "招募中", "IN_SIGN_IN" to "签到中", "IN_PERFORM" to "进行中",
    "TO_REVIEW" to "待回顾", "DONE_SUCCESS" to "已完成", "CANCEL" to "已取消", "IN_DRAFT" to "未发布")

fun RestStandIn.districtName(code: String): String = DISTRICTS[code] ?: code

private val DISTRICTS = mapOf("450102" to "南宁市 兴宁区", "450103" to "南宁市 青秀区", "450203" to "柳州市 鱼峰区",
    "330106" to "杭州市 西湖区", "310104" to "上海市 徐汇区")
