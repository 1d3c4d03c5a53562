/*
 * Fetches content over HTTP with HttpURLConnection. download reads a URL's body line by line into
 * a single string. downloadFile streams a URL into a file through FileUtil, but skips the download
 * when the target already exists. Both paths overwrite the shared url field. downloadFile returns
 * 0 on success and -1 otherwise.
 */
package com.braderel.douyaorg.utils.DownloadFile

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class HttpDownloader {

    private var url: URL? = null
    private val TAG = "TAG"

    /**
     *
     * 根据URL下载文件，将文件内容转化为字符串，返回字符串
     */
    fun download(urlStr: String): String {
        val sb = StringBuffer()
        try {
            url = URL(urlStr)
            val urlConn: HttpURLConnection = url!!.openConnection() as HttpURLConnection
            val bufferedReader = BufferedReader(InputStreamReader(urlConn.inputStream))
            bufferedReader.use {
                // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
                var line = bufferedReader.readLine()
                while (line != null) {
                    sb.append(line)
                    line = bufferedReader.readLine()
                }
            }
        } catch (e: IOException) {
            // The exception is swallowed, so the caller gets whatever was read before the failure,
            // possibly an empty string.
            e.printStackTrace()
        }
        Log.d("ggg", "下载txt文件")
        Log.d("ggg", sb.toString())
        return sb.toString()
    }

    fun downloadFile(urlStr: String, path: String, fileName: String): Int {
        var inputStream: InputStream? = null
        try {
            val fu = FileUtil()
            // An existing file returns -1 before any connection is opened.
            if (fu.isFileExist(path + fileName)) {
                return -1
            }
            inputStream = getInputStreamFromUrl(urlStr)
            // Only a non-null result from write2SDFromInput counts as success; null falls through
            // to the final -1.
            fu.write2SDFromInput(path, fileName, inputStream).let {
                if (it != null) {
                     return 0
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return -1
        }finally {
            // The finally block runs after every return above. A null stream forces -1; otherwise
            // the stream is closed and the earlier return value stands.
            if (inputStream == null) {
                return -1
            } else {
                try {
                    inputStream!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        }
        return -1
    }

    /**
     * IOException reaches the caller, which also has to close the returned stream.
     */
    @Throws(IOException::class)
    fun getInputStreamFromUrl(urlStr: String): InputStream {
        url = URL(urlStr)
        val urlConn = url!!.openConnection() as HttpURLConnection
        return urlConn.inputStream
    }

}
