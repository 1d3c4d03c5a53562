/*
 * Runs an HTTP upload as a BaseTask. The first file map passed to run goes to HttpUploader.upload,
 * together with the method, url, args and headers fixed at construction. The returned string
 * becomes the task result, and each progress report is published as total size followed by current
 * size.
 */
package com.braderel.douyaorg.utils

import com.braderel.douyaorg.base.BaseTask
import com.braderel.douyaorg.utils.net.HttpProgressListener
import com.braderel.douyaorg.utils.net.HttpUploader
import java.io.File
import java.util.TreeMap

/**
 * 上传任务
 * @property url：上传地址
 * @property args：上传的参数
 */
class UploadTask(private val method: String,
                 private val url: String,
                 private val args: TreeMap<String, Any?>? = null,
                 private val headers: Map<String, String>? = null,
                 callback: BaseTask.Callback<String, Number>) :
    BaseTask<Map<String, File>, Number, String>(callback) {
    /**
     * Only ps[0] is used; calling run with no maps throws an index error.
     */
    override fun run(vararg ps: Map<String, File>): String {
        return HttpUploader.upload(method, url, ps[0], args, headers, object : HttpProgressListener {
            override fun onProgressChange(totalSize: Long, currSize: Long) {
                publishProgress(totalSize, currSize)
            }

        })
    }
}
