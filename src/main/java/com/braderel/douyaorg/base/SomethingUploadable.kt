/*
 * Uploads a file for an Android screen and keeps the upload's state in a tag on a View. upload()
 * checks the file, builds an UploadStatus, stores it on the view and starts it only when the
 * network is up. isUploading and cancelUpload read that tag back. Each UploadStatus registers for
 * network changes when it is created. Losing the network stops the task and reports a "no-net"
 * error, and regaining it restarts a stopped upload. Success unregisters the status and, if
 * requested, schedules the file for deletion.
 */
package com.braderel.douyaorg.base

import android.view.View
import com.braderel.douyaorg.R
import com.braderel.douyaorg.configs.SysConstants
import com.braderel.douyaorg.utils.UploadTask
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.NetStatusChange
import com.braderel.douyaorg.utils.net.NetStatusHandler
import com.braderel.douyaorg.utils.net.OnProgress
import com.braderel.douyaorg.utils.net.YfApi
import java.io.File
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import org.jetbrains.anko.warn
import org.json.JSONException
import org.json.JSONObject

interface SomethingUploadable : SomethingWithContext, SomethingWithRestApi, OnProgress {

    fun getFileType(): String

    // 上传
    fun upload(filePath: String, viewWithUploadObject: View?,
               deleteFileAfterUpload: Boolean = true) {
        // param check
        val ctx = getOwnerContext()
        if (!File(filePath).isFile) {
            val msg = ctx.getString(R.string.msg_invalid_file, filePath)
            ctx.toast(msg)
            return
        }

        // The status object is created and registered before the network check, so when offline it
        // is still tagged on the view, and a later wifi or mobile event starts it through
        // reUpload.
        val uploadTo = object : UploadStatus(getAPI(), getApiREST(), this, filePath,
                deleteFileAfterUpload) {
            override fun onUploadSuccess(resp: JSONObject) {
                this@SomethingUploadable.uploadSuccess(resp)
                viewWithUploadObject?.setTag(R.id.tag_file_upload_status, null)
            }

            override fun onUploadError(resp: JSONObject) {
                // The "no-net" message comes from onNoNet and is shown as a long toast instead of
                // being passed to uploadError.
                if (resp.getString("msg") == "no-net") {
                    ctx.longToast(R.string.msg_no_network_for_upload)
                } else {
                    this@SomethingUploadable.uploadError(resp)
                }
            }
        }
        // set
        viewWithUploadObject?.setTag(R.id.tag_file_upload_status, uploadTo)
        // check network
        if (!SysConstants.HAS_NETWORK) {
            ctx.alert(R.string.msg_no_network_for_upload).show()
            return
        }
        // upload
        uploadTo.upload(getFileType())
    }


    fun isUploading(viewWithUploadObject: View): Boolean {
        val tag = viewWithUploadObject.getTag(R.id.tag_file_upload_status)
        if (tag != null) {
            // The tag key is only set by upload() with an UploadStatus, and the cast throws if
            // anything else is stored under it.
            tag as UploadStatus
            return tag.isUploading()
        }
        return false
    }
    fun cancelUpload(viewWithUploadObject: View) {
        val tag = viewWithUploadObject.getTag(R.id.tag_file_upload_status)
        if (tag != null) {
            tag as UploadStatus
            tag.cancel()
            // Clearing the tag makes isUploading return false for this view from then on.
            viewWithUploadObject.setTag(R.id.tag_file_upload_status, null)
        }
    }

    fun uploadSuccess(resp: JSONObject)
    @Throws(JSONException::class)
    fun uploadError(resp: JSONObject)

    abstract class UploadStatus(
            val api: YfApi?,
            val apiRest: SomethingWithRestApi.ApiREST,
            val onProgress: OnProgress?,
            var filePath: String?,
            val deleteFileAfterUpload: Boolean
    ): NetStatusChange, AnkoLogger {

        private var task: UploadTask? = null
        private var uploading: Boolean = false
        init {
            NetStatusHandler.register(this)
        }

        fun isUploading(): Boolean {
            return uploading
        }
        // Ends the object's life: it nulls the path so upload() can no longer send, unregisters
        // from network events and, only when deleteFileAfterUpload is set, marks the file for
        // deletion at VM exit rather than deleting it now.
        private fun destroy() {
            val path = filePath
            filePath = null
            uploading = false // 中断
            task = null
            NetStatusHandler.unRegister(this)
            if (path != null && !path.isBlank() && deleteFileAfterUpload) {
                val f = File(path)
                f.deleteOnExit()
            }
        }

        // Called when the network returns. It does nothing while an upload is flagged or a task is
        // held, so only an upload that was stopped by an error or a lost network is started again.
        private fun reUpload() {
            if (uploading) {
                return
            }
            if (task != null) {
                return
            }
            // The same form field as the first attempt: the uploadable's file type.
            upload((onProgress as? SomethingUploadable)?.getFileType() ?: "file")
        }

        // Cancels the running task but leaves the object registered, so a later network event can
        // retry it.
        private fun stop() {
            if (task != null) {
                task?.cancel(true)
                warn("upload stop!!")
            }
            uploading = false
            task = null
        }
        fun cancel() {
            stop()
            destroy()
        }

        // Sets uploading before sending, and returns without a request when filePath is null, as
        // it is after destroy. On error the object is stopped but kept, so the next network event
        // retries it.
        fun upload(fileType: String = "file") {
            uploading = true
            task = api?.doRESTUpload(
                    apiRest.name,
                    filePath ?: return,
                    null,
                    object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    // 清除
                    destroy()
                    onUploadSuccess(resp)
                }

                override fun onError(resp: JSONObject) {
                    stop()
                    onUploadError(resp)
                }
            }, onProgress, fileType)
        }

        abstract fun onUploadSuccess(resp: JSONObject)
        abstract fun onUploadError(resp: JSONObject)

        override fun onWifi() {
            reUpload()
        }

        override fun onMobile() {
            reUpload()
        }

        // The error carries msg "no-net", which upload()'s handler turns into a toast.
        override fun onNoNet() {
            stop()
            onUploadError(JSONObject(mapOf(
                    "msg" to "no-net"
            )))
        }
    }
}
