// Stand-in for the app's REST server (BASE_API_ROOT = <server>/org), which can't be had here.
// It keeps its state in memory, starting from stubs/server/seed.json (what other parties would
// have put there), checks what the real server would check and computes every reply from that
// state. Replies use the envelope {code, msg, data}: 20000 is success, 50100 an invalid token.
package restserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

const val OK = 20000
const val TOKEN_INVALID = 50100
const val BAD_REQUEST = 40000
const val REFUSED = 40100

/** One request as the handlers see it: the path after /org/, its id, body, query and caller. */
class Call(val path: String, val id: Int?, val body: JSONObject, val query: Map<String, String>,
           val token: String?, val user: JSONObject?, val uploads: Map<String, Pair<String, ByteArray>> = emptyMap()) {
    fun str(key: String): String? = (if (body.isNull(key)) null else body.optString(key, null))?.takeIf { it.isNotBlank() }
        ?: query[key]?.takeIf { it.isNotBlank() }
}

class Reply(val code: Int, val msg: String, val data: Any? = null)

class RestStandIn(seedFile: File = File("stubs/server/seed.json")) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String = "http://127.0.0.1:${server.address.port}"
    private val seedText = seedFile.readText().replace("{base}", base)
    private lateinit var seed: JSONObject
    val users = mutableListOf<JSONObject>()
    val messages = mutableListOf<JSONObject>()
    val rewards = mutableListOf<JSONObject>()
    val bids = mutableListOf<JSONObject>()
    val events = mutableListOf<JSONObject>()
    val enrolments = mutableListOf<JSONObject>()
    val accounts = mutableListOf<JSONObject>()
    val reviews = mutableListOf<JSONObject>()
    val chains = mutableListOf<JSONObject>()
    val feedbacks = mutableListOf<JSONObject>()
    val slides = mutableListOf<JSONObject>()
    val options: JSONObject get() = seed.getJSONObject("options")
    val appVersion: JSONObject get() = seed.getJSONObject("app_version")
    var about: String = ""
    val faq: JSONObject get() = seed.getJSONObject("faq")
    /** token -> (user id, expiry in unix seconds) */
    val tokens = ConcurrentHashMap<String, Pair<Int, Long>>()
    /** What the stand-in "mailed": organisation mail -> verification code. */
    val mailedCodes = ConcurrentHashMap<String, String>()
    private var nextId = 1000
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    /** The headers of the last request to an endpoint, names in lower case. */
    @Volatile var lastHeaders: Map<String, String> = emptyMap()
    /** Uploaded files by id: (file name, bytes), served back at /files/<id>/<name>. */
    val files = ConcurrentHashMap<Int, Pair<String, ByteArray>>()
    private val routes = HashMap<String, Pair<Boolean, (Call) -> Reply>>()

    /** Puts every record back as the seed has it, and forgets tokens, codes and uploads. */
    fun reset() = synchronized(this) {
        seed = JSONObject(seedText)
        for ((target, key) in listOf(users to "users", messages to "messages", rewards to "rewards", bids to "bids",
                events to "events", enrolments to "enrolments", accounts to "accounts", slides to "slides",
                reviews to "event_reviews")) {
            target.clear()
            target.addAll(list(key))
        }
        chains.clear()
        feedbacks.clear()
        tokens.clear()
        mailedCodes.clear()
        files.clear()
        about = seed.getString("about")
        list("images").forEach { files[it.getInt("id")] = it.getString("name") to solidPng(it.getString("color")) }
    }

    init {
        reset()
        userRoutes()
        homeRoutes()
        eventRoutes()
        rewardRoutes()
        certRoutes()
        accountRoutes()
        server.createContext("/") { ex -> handle(ex) }
    }

    /** Registers a handler for "resource/action"; auth means a valid token header is required. */
    fun route(path: String, auth: Boolean = true, handler: (Call) -> Reply) {
        routes[path] = auth to handler
    }

    fun start(): String {
        server.start()
        return base
    }

    fun stop() = server.stop(0)

    /** How many requests reached "resource/action". */
    fun hits(path: String): Int = hits[path]?.get() ?: 0

    /** A seed array as a mutable list (empty when the seed has none). */
    fun list(key: String): MutableList<JSONObject> =
        seed.optJSONArray(key)?.let { a -> MutableList(a.length()) { a.getJSONObject(it) } } ?: mutableListOf()

    fun newId(): Int = synchronized(this) { ++nextId }

    fun now(): Long = System.currentTimeMillis() / 1000

    /** The seed's day offsets count from the moment the stand-in started. */
    val seedTime: Long = now()

    fun issueToken(user: JSONObject, lifetime: Long = 7 * 24 * 3600): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        val expire = now() + lifetime
        tokens[token] = user.getInt("id") to expire
        return JSONObject().put("token", token).put("expire_time", expire)
    }

    fun revokeTokens(user: JSONObject) {
        tokens.entries.removeIf { it.value.first == user.getInt("id") }
    }

    fun publicUser(user: JSONObject): JSONObject = JSONObject(user.toString()).apply { remove("password") }

    fun fileUrl(id: Int): String = "$base/files/$id/${java.net.URLEncoder.encode(files[id]!!.first, "UTF-8").replace("+", "%20")}"

    private fun handle(ex: HttpExchange) {
        try {
            val segments = ex.requestURI.path.trim('/').split('/').filter { it.isNotEmpty() }
            if (segments.firstOrNull() == "files" && ex.requestMethod == "GET") {
                val file = segments.getOrNull(1)?.toIntOrNull()?.let { files[it] }
                if (file == null) sendBytes(ex, 404, "text/plain", "no such file".toByteArray())
                else sendBytes(ex, 200, java.net.URLConnection.guessContentTypeFromName(file.first) ?: "application/octet-stream", file.second)
                return
            }
            val rest = if (segments.firstOrNull() == "org") segments.drop(1) else emptyList()
            val id = rest.getOrNull(1)?.toIntOrNull()
            val parts = if (id != null) rest.take(1) + rest.drop(2) else rest
            val path = parts.joinToString("/")
            val route = routes[path]
            if (route == null) {
                send(ex, 404, JSONObject().put("code", 404).put("msg", "接口不存在: ${ex.requestURI.path}"))
                return
            }
            hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            lastHeaders = ex.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() }
            val bytes = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val uploads = if (type.startsWith("multipart/form-data")) multipart(bytes, type.substringAfter("boundary=")) else emptyMap()
            val text = if (uploads.isEmpty()) bytes.toString(Charsets.UTF_8) else ""
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val token = ex.requestHeaders.getFirst("token")?.takeIf { it.isNotBlank() } ?: query["token"]
            val user = token?.let { tokens[it] }?.takeIf { it.second > now() }
                ?.let { (uid, _) -> users.firstOrNull { it.getInt("id") == uid } }
            val reply = if (route.first && user == null) Reply(TOKEN_INVALID, "登录已失效，请重新登录")
            else synchronized(this) { route.second(Call(path, id, body, query, token, user, uploads)) }
            send(ex, 200, JSONObject().put("code", reply.code).put("msg", reply.msg).put("data", reply.data ?: JSONObject.NULL))
        } catch (e: Exception) {
            send(ex, 500, JSONObject().put("code", 500).put("msg", "服务器错误: ${e.message}"))
        }
    }

    /** The file parts of a multipart/form-data body: field name -> (file name, bytes). */
    private fun multipart(body: ByteArray, boundary: String): Map<String, Pair<String, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) } ?: return@mapNotNull null
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            name to (fileName to content.toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) =
        sendBytes(ex, status, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))

    private fun sendBytes(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Runs the stand-in by itself: prints its address and serves until the process ends. */
fun main() {
    val url = RestStandIn().start()
    println("REST stand-in serving at $url (run the app with -Ddouya.http.server=$url)")
    Thread.currentThread().join()
}
