/*
 * Sends the app's HTTP calls to its REST API through a Volley RequestQueue, adding a shared set of
 * identity headers to each request and upload. Public entry points build a URL of the form
 * root/resource/[id/][action/] and pass it to doRequest. doRequest encodes query parameters, turns
 * PATCH into POST with an override header, and queues a HiRequest that gets one attempt with a
 * 30-second timeout. Uploads run through UploadTask instead of the queue. The read methods keep
 * the current user, institution and system config in CustomConfig.instance, return the cached copy
 * unless forceReload is set, and call save() after each change.
 */
package com.braderel.douyaorg.utils.net

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.braderel.douyaorg.base.BaseTask
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.configs.SysConstants
import com.braderel.douyaorg.utils.UploadTask
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.json.JSONObject

/**
 * GET through DELETE and PATCH use the same integers as Volley's Request.Method, but a PATCH value
 * is never queued as is: doRequest sends it as POST.
 */
const val GET = 0
const val POST = 1
const val PUT = 2
const val DELETE = 3
const val PATCH = 7
/**
 * readCurrentUser compares the response's "code" field against this value to decide success.
 */
const val REQUEST_SUCCESS = 20000
const val TOKEN_INVALID = 50100

class YfApi(private val reqQueue: RequestQueue): AnkoLogger {

    /**
     * The map is rebuilt on each call, so it always carries the session and token held in
     * CustomConfig.instance at that moment. Null values become empty strings, except HW-ID, which
     * falls back to the literal "wrong". APP-VERSION joins name and build with a dot: name 1.2 and
     * build 34 give "1.2.34".
     */
    private fun getDefaultHeader(): HashMap<String, String> {
        val ci = CustomConfig.instance
        return hashMapOf(
            "APP-ID" to SysConstants.APP_ID,
            "HW-ID" to (SysConstants.HW_ID ?: "wrong"),
            "SESSION-ID" to (ci.sessionID ?: ""),
            "APP-VERSION" to SysConstants.APP_VERSION_NAME + "." + SysConstants.APP_VERSION_BUILD,
            "APP-CHANNEL" to (SysConstants.APP_INSTALL_CHANNEL ?: ""),
            "token" to (ci.token ?: ""),
            "api-version" to Constants.API_VERSION,
        )
    }

    /**
     * The arguments are a 30000 ms timeout, 0 retries and a backoff multiplier of 1. So each
     * request is tried once, and a timeout goes straight to the callback's error path.
     */
    private fun <T> doHiRequest(req: Request<T>) {
        req.setRetryPolicy(
            DefaultRetryPolicy(
                30000, // socket timeout
                0,
                1f
            )
        )
        reqQueue.add(req)
    }

    /**
     * If the path is missing or is not a regular file, the error is reported synchronously through
     * callback and null is returned, so callers must handle a null task.
     */
    private fun doUpload(url: String, filePath: String,
                         callback: ApiCallback<JSONObject>,
                         headers: MutableMap<String, String>? = null,
                         progress: OnProgress? = null,
                         fileType: String = "file"): UploadTask? {
        val uf = File(filePath)
        if (!uf.isFile) {
            callback.onError(JSONObject(mapOf("msg" to "file [$filePath] not exists")))
            return null
        }
        val hdr = headers ?: mutableMapOf()
        // The defaults are written into the caller's own map, and they replace any caller entry
        // that has the same header name.
        hdr.putAll(getDefaultHeader())
        val task = UploadTask("POST", url, null, hdr, object : BaseTask.Callback<String, Number> {
            override fun onSuccess(r: String) {
                callback.onSuccess(JSONObject(r))
            }

            override fun onError(e: Throwable) {
                error("upload error:", e)
                callback.onError(JSONObject(mapOf("msg" to e.message)))
            }

            // p[0] is the total and p[1] the bytes sent so far. For example, total 2000 and
            // current 500 report 25.0.
            override fun onProgress(vararg p: Number) {
                progress?.let {
                    val total = p[0].toLong()
                    val cur = p[1].toLong()
                    it.onProgressPercent(100f * (cur * 1f / total))
                }
            }
        })
        // The file is sent under the form field named by fileType, which is "file" unless the
        // caller passes another name.
        task.execute(mutableMapOf<String, File>(
            fileType to uf
        ))
        return task
    }

    private fun <T> doRequest(method: Int,
                              url: String,
                              params: Map<String, String>? = null,
                              payload: JSONObject? = null,
                              headers: MutableMap<String, String>? = null,
                              callback: ApiCallback<T>? = null) {
        var rurl = url
        val useMethod = if (method == PATCH) POST else method
        val hdr = headers ?: mutableMapOf()
        // As in doUpload, the caller's header map is changed in place, and the default headers win
        // on name clashes.
        hdr.putAll(getDefaultHeader())
        // The request goes out as POST, so the server must honour X-HTTP-Method-Override to treat
        // it as PATCH.
        if (method == PATCH) {
            hdr["X-HTTP-Method-Override"] = "PATCH"
        }
        // Keys and values are form-encoded as UTF-8. For example, {"q":"a b"} on ".../user/"
        // becomes ".../user/?q=a+b". An empty map still appends a bare "?" or "&".
        if (params != null) {
            val pairs = arrayListOf<String>()
            try {
                for ((k, v) in params) {
                    pairs.add(URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8"))
                }
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("Encoding not supported: " + "UTF-8", e)
            }
            val qs = pairs.joinToString("&")
            // When the URL already holds a query string, the new pairs are joined with "&" instead
            // of starting a second "?".
            if (rurl.lastIndexOf("?") == -1) {
                rurl = rurl + "?" + qs
            } else {
                rurl = rurl + "&" + qs
            }
        }
        val req = HiRequest(useMethod, rurl, payload, hdr, callback)
        doHiRequest(req)
    }

    /**
     * api with restful format: BASE_API_ROOT/resource/[id/][action/]
     */
    fun <T> doRESTRequest(method: Int,
                              resource: String,
                              id: Int? = null,
                              action: String? = null,
                              params: Map<String, String>? = null,
                              payload: JSONObject? = null,
                              headers: MutableMap<String, String>? = null,
                              callback: ApiCallback<T>? = null) {
        // The URL always ends with a slash. For example, resource "user", id 5 and action
        // "getInfo" give BASE_API_ROOT/user/5/getInfo/.
        var url = Constants.BASE_API_ROOT + "/" + resource + "/"
        if (id != null) {
            url += "$id/"
        }
        if (action != null) {
            url += "$action/"
        }
        doRequest(method, url, params, payload, headers, callback)
    }

    fun doRESTUpload(resource: String,
                           filePath: String,
                           headers: MutableMap<String, String>? = null,
                           callback: ApiCallback<JSONObject>,
                           progress: OnProgress? = null,
                           fileType: String = "file"): UploadTask? {
        // Unlike doRESTRequest, this URL gets no trailing slash and no id or action segments.
        val url = Constants.BASE_API_ROOT + "/" + resource
        return doUpload(url, filePath, callback, headers, progress, fileType)
    }

    /**
     * The callback runs only when a token is stored. With no token, neither onSuccess nor onError
     * is called.
     */
    fun readToken(callback: ApiCallback<JSONObject>? = null) {
        val ci = CustomConfig.instance
        if (ci.token != null) {
            callback?.onSuccess(JSONObject(mapOf("token" to (ci.token!!))))
        }
    }

    fun readCurrentUser(forceReload: Boolean = false,
                        callback: ApiCallback<JSONObject>? = null) {
        val ci = CustomConfig.instance
        if (ci.currentUser != null && !forceReload) {
            callback?.onSuccess(ci.currentUser!!)
            return
        }
        // Fetches the profile with a POST to user/getInfo/ and no payload.
        doRESTRequest(POST, RESTResource.USER, action = "getInfo",
            payload = null,
            headers = null,
            callback = object: ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    // A transport-level success still counts as failure unless the body's code
                    // equals REQUEST_SUCCESS. Only the "data" object is cached and passed on.
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        ci.currentUser = resp.getJSONObject("data")
                        ci.save()
                        callback?.onSuccess(resp.getJSONObject("data"))
                    } else {
                        // A non-success code clears the cached user, the token and its expiry,
                        // which leaves the app logged out locally.
                        ci.currentUser = null
                        ci.token = null
                        ci.tokenExpireTime = 0
                        ci.save()
                        callback?.onError(resp)
                    }
                }
                override fun onError(resp: JSONObject) {
                    // Errcode "10028" passes its data object to the caller's onSuccess instead of
                    // being treated as a failure.
                    if (resp.has("errcode") && resp.getString("errcode") == "10028") {
                        callback?.onSuccess(resp.getJSONObject("data"))
                    } else {
                        // Any other error clears only the cached user. The token is kept.
                        ci.currentUser = null
                        ci.save()
                        callback?.onError(resp)
                    }
                }
            })
    }

    fun readCurrentInstitution(forceReload: Boolean = false,
                        callback: ApiCallback<JSONObject>? = null) {
        val ci = CustomConfig.instance
        // A cached institution is returned without a network call unless forceReload is set.
        if (ci.currentInstitution != null && !forceReload) {
            callback?.onSuccess(ci.currentInstitution!!)
            return
        }
        doRESTRequest(GET, RESTResource.INSTITUTION, action = "current",
            payload = null,
            headers = null,
            callback = object: ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    // The whole response is cached here, not a "data" field as in readCurrentUser.
                    ci.currentInstitution = resp
                    ci.save()
                    callback?.onSuccess(resp)
                }

                override fun onError(resp: JSONObject) {
                    // A failed reload also drops the cached institution, so the next call goes
                    // back to the network.
                    ci.currentInstitution = null
                    ci.save()
                    callback?.onError(resp)
                }
            })
    }

    /**
     * Unlike the other read methods, callback is required here.
     */
    fun readAllConfig(forceReload: Boolean = false,
                               callback: ApiCallback<JSONObject>) {
        val ci = CustomConfig.instance
        if (ci.systemConfig != null && !forceReload) {
            callback.onSuccess(ci.systemConfig!!)
            return
        }
        doRESTRequest(GET, RESTResource.OPTION, action = "all",
            payload = null,
            headers = null,
            callback = object: ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    ci.systemConfig = resp
                    ci.save()
                    callback.onSuccess(resp)
                }
                // On error, the cached config is left as it was, unlike readCurrentInstitution,
                // which clears its cache.
                override fun onError(resp: JSONObject) {
                    callback.onError(resp)
                }
            })
    }

}
