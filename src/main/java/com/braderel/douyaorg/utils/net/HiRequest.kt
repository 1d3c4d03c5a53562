/*
 * Sends a Volley request with an optional JSON body and custom headers, records any session id the
 * server returns, and parses the reply into a JSON object, a JSON array or plain text. The same
 * ApiCallback receives both success and error, so its token check and error wrapping apply to
 * every reply.
 */
package com.braderel.douyaorg.utils.net

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.braderel.douyaorg.configs.CustomConfig

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class HiRequest<T> constructor (
        method: Int, url: String,
        jsonRequest: JSONObject? = null,
        private val headers: Map<String, String>? = null,
        callback: ApiCallback<T>? = null
) : JsonRequest<T>(method, url, jsonRequest?.toString(), callback, callback) {


    @Suppress("UNCHECKED_CAST")
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        // A SESSION-ID header is copied into the shared CustomConfig and saved only when it
        // differs from the stored value, so repeated replies with the same id don't rewrite the
        // config.
        response.headers.let {
            val sessionID = if (it!!.containsKey("SESSION-ID"))
                it["SESSION-ID"]
            else
                null
            if (sessionID != null) {
                val config = CustomConfig.getInstance()
                if (config.sessionID != sessionID) {
                    config.sessionID = sessionID
                    config.save()
                }
            }
        }
        return try {
            val jsonString = String(response.data, Charset.forName(
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)
            ))
            try {
                // Objects and arrays are passed on as parsed; any other top-level value falls back
                // to the raw text, e.g. a body of 42 yields the string "42" rather than a number.
                var value = JSONTokener(jsonString).nextValue()
                if( value !is JSONObject && value !is JSONArray)
                    value = jsonString
                Response.success(value as T, HttpHeaderParser.parseCacheHeaders(response))
            } catch(je: JSONException){
                Response.success(jsonString as T, HttpHeaderParser.parseCacheHeaders(response))
            }
        } catch (e: UnsupportedEncodingException) {
            Response.error<T>(ParseError(e))
        } catch (e: Exception) {
            Response.error<T>(ParseError(e))
        }
    }

    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // A supplied map replaces the default headers entirely rather than adding to them.
        return headers ?: super.getHeaders()
    }


}
