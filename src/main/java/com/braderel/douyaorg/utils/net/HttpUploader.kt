/*
 * Uploads files and form fields as one multipart request over OkHttp, blocking the calling thread
 * until the server answers. Each file is streamed in small chunks with a progress callback after
 * each chunk. A socket factory shrinks the send buffer of every connection, so those callbacks
 * follow the bytes handed to the network more closely than a large buffer would allow. Success
 * returns the response text; any non-2xx status throws.
 */
package com.braderel.douyaorg.utils.net

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.URLConnection
import java.net.URLEncoder
import java.util.TreeMap
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import okio.BufferedSink
import okio.Okio

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.warn

object HttpUploader{

    fun upload(method: String,
               url: String,
               files: Map<String,File>,
               args: TreeMap<String, Any?>?,
               headers: Map<String,String>?,
               listener: HttpProgressListener?): String {

        val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // File parts come first, then fields in the TreeMap's key order; a null value is sent as
        // an empty string.
        files.entries.forEach {(name, file) ->
            requestBodyBuilder.addFormDataPart(name, file.name, ProgressRequestBody(file, listener))
        }

        args?.let {
            it.keys.forEach{key->
                val value = it[key] ?: ""
                requestBodyBuilder.addFormDataPart(key,obj2Str(value))
            }
        }

        val reqBuilder = Request.Builder()
        headers?.entries?.forEach{(name,value)->
            reqBuilder.header(name,value)
        }
        reqBuilder.url(url)
        reqBuilder.method(method, requestBodyBuilder.build())

        // A read or write timeout of zero means none, so a slow upload or reply never times out;
        // only connecting is limited to ten seconds.
        val client = OkHttpClient.Builder()
                .socketFactory(RestrictedSocketFactory(256)) // small SO_SNDBUF on every socket
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.SECONDS)
                .build()
        val response=client.newCall(reqBuilder.build()).execute()
        val code=response.code()
        // The body is read before closing; if it is null the status code becomes the error text,
        // e.g. a 500 with no body throws Error("500").
        val rt=response.body()?.string();
        response.close()
        if(!response.isSuccessful){
            throw Error(rt ?: code.toString())
        }
        return rt ?: ""
    }

    private class ProgressRequestBody(private val file: File,
                       val listener: HttpProgressListener?): RequestBody(){


        private val bfSize = 512L
        override fun contentType(): MediaType?{
            // The media type is looked up from the file name, e.g. "a.png" gives image/png; an
            // unknown extension gives none.
            return URLConnection.guessContentTypeFromName(file.name)?.let { MediaType.parse(it) }
        }
        override fun contentLength(): Long {
            return file.length()
        }
        override fun writeTo(sink: BufferedSink) {

            val len = contentLength()
            val src = Okio.source(file)

            var current = 0L
            try {
                do {
                    // Each read moves up to 512 bytes from the file into the sink's buffer, and
                    // the flush pushes them out before progress is reported, so a 1300-byte file
                    // typically reports 512, 1024 and 1300 against a total of 1300.
                    val value = src.read(sink.buffer(), bfSize)
                    if (value == -1L) {
                        break
                    }
                    current += value
                    sink.flush()
                    listener?.onProgressChange(len, current)
                } while (true)
            } finally {
                // The file source is closed even if writing fails, and the exception is left for
                // OkHttp to handle.
                src.close()
            }
        }

    }


    private fun obj2Str(obj: Any): String = if (obj is String) {
        // Only strings are URL-encoded as UTF-8, e.g. "a b" becomes "a+b"; numbers and other
        // objects use toString.
        URLEncoder.encode(obj, "utf8")
    } else {
        obj.toString()
    }

    private class RestrictedSocketFactory(private val mSendBufferSize: Int) : SocketFactory(), AnkoLogger {

        @Throws(IOException::class)
        override fun createSocket(): Socket {
            return updateSendBufferSize(Socket())
        }

        @Throws(IOException::class)
        override fun createSocket(host: String, port: Int): Socket {
            return updateSendBufferSize(Socket(host, port))
        }

        @Throws(IOException::class)
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
            return updateSendBufferSize(Socket(host, port, localHost, localPort))
        }

        @Throws(IOException::class)
        override fun createSocket(host: InetAddress, port: Int): Socket {
            return updateSendBufferSize(Socket(host, port))
        }

        @Throws(IOException::class)
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
            return updateSendBufferSize(Socket(address, port, localAddress, localPort))
        }


        private fun updateSendBufferSize(socket: Socket): Socket {
            // The log shows the platform default before it is overwritten with the configured
            // size.
            warn(String.format("Changing SO_SNDBUF on new sockets from %d to %d.", socket.sendBufferSize,
                    mSendBufferSize))
            socket.sendBufferSize = mSendBufferSize
            return socket
        }
    }

}
