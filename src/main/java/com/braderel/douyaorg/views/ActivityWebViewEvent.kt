/*
 * Shows the H5 detail page for one event, chosen by the "event_id" extra and opened with the
 * current token. The base class passes JSON messages from the page to handleH5Request, which turns
 * them into native actions: cancel, delete and release requests to the EVENT resource, opening the
 * edit, review and joiner screens, sharing, and a sign-in QR code dialog. Cancel, delete and
 * release post EventRefreshEventList and close the screen when the server returns REQUEST_SUCCESS.
 * The "eventContent" message first stores the event's status in eventStatus and then calls
 * readDialogKv. readDialogKv shows pending status dialogs kept in MMKV and removes them from the
 * store.
 */
package com.braderel.douyaorg.views

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.qincis.slideback.SlideBack
import com.tencent.mmkv.MMKV
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityWebViewBase
import com.braderel.douyaorg.componentview.CustomDialog
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshEventList
import com.braderel.douyaorg.utils.QRCode.QRCodeUtil
import com.braderel.douyaorg.utils.SystemUtil
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageView
import org.jetbrains.anko.lparams
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.json.JSONArray
import org.json.JSONObject
import pub.devrel.easypermissions.AfterPermissionGranted

/**
 * Permission request code, matching the literal 200 used by callPhone and its annotation.
 */
private val REQUEST_CODE_PERMISSIONS = 200

class ActivityWebViewEvent : ActivityWebViewBase() {
    /**
     * MMKV store "config", which holds the pending dialog messages as a JSON array string under
     * Constants.KV_DIALOG_EVENT.
     */
    private val kv = MMKV.mmkvWithID("config")
    /**
     * Permissions that callPhone checks and requests.
     */
    private val perms = arrayOf(Manifest.permission.CALL_PHONE)
    /**
     * Number dialed by callPhone, inserted after "tel:".
     */
    private var phone = ""
    /**
     * Status reported by the page in "eventContent". readDialogKv shows only stored messages whose
     * "status" equals it.
     */
    private var eventStatus = ""
    override fun getContentViewId(): Int {
        return R.layout.activity_web_view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The title is set both through the web view helper and in the toolbar's own TextView.
        setWebViewTitle("活动详情")
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "活动详情"
    }

    override fun getUrl(): String {
        // Example: event_id "42" with a null token gives BASE_H5_SERVER +
        // "/wechat/event/42?token=". The token parameter is always present, even when empty.
        return Constants.BASE_H5_SERVER + "/wechat/event/" + this.intent.getStringExtra("event_id") + "?token=" + (CustomConfig.getInstance().token ?: "")
    }

    /**
     * Page messages look like {"type": ..., "arguments": {"item0": ..., "item1": ...}}, with
     * positional arguments. Unknown types do nothing. A missing "type" or a missing required item
     * makes org.json's getters throw JSONException.
     */
    override fun handleH5Request(jsonObject: JSONObject) {
        val type = jsonObject.getString("type")
        run {
            when (type) {
                "eventCancel" -> {
                    val item0 = jsonObject.getJSONObject("arguments").getString("item0")
                    this.eventCancel(item0)
                }
                "eventDelete" -> {
                    val item0 = jsonObject.getJSONObject("arguments").getString("item0")
                    this.eventDelete(item0)
                }
                "eventQRCode" -> {
                    val item0 = jsonObject.getJSONObject("arguments").getString("item0")
                    val item1 = jsonObject.getJSONObject("arguments").getString("item1")
                    this.alertQRCode(item0, item1)
                }
                "eventEdit" -> {
                    val item0 = jsonObject.getJSONObject("arguments").getString("item0")
                    this.eventEdit(item0)
                }
                "eventReview" -> this.startActivity<ActivityWebViewReview>(
                    "event_id" to jsonObject.getJSONObject("arguments").getString("item0")
                )
                "share" -> {
                    // Stays empty unless getChain succeeds with REQUEST_SUCCESS. The share dialog
                    // opens in every outcome, so a failed lookup shares with an empty chain id.
                    var bridgeShareId = ""
                    loadStart()
                    api?.doRESTRequest(
                        POST,
                        RESTResource.EVENT,
                        null,
                        "getChain",
                        null,
                        JSONObject(mapOf("event_id" to intent.getStringExtra("event_id"))),
                        null,
                        object : ApiCallback<JSONObject>() {
                            override fun onSuccess(responseBody: JSONObject) {
                                loadEnd()
                                // Example: on a non-success code the server's "msg" (or the
                                // fallback text) is shown as a toast, and then alertShare still
                                // runs with bridgeShareId "".
                                if (responseBody.getInt("code") == REQUEST_SUCCESS) {
                                    bridgeShareId =
                                        responseBody.getJSONObject("data").getString("id")
                                } else {
                                    Toast.makeText(
                                        this@ActivityWebViewEvent,
                                        responseBody.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT
                                    ).show()
                                }
                                alertShare(
                                    jsonObject.getJSONObject("arguments"),
                                    "event",
                                    bridgeShareId
                                )
                            }

                            // A transport or server error opens the share dialog as well, with the
                            // empty id.
                            override fun onError(responseBody: JSONObject) {
                                alertShare(
                                    jsonObject.getJSONObject("arguments"),
                                    "event",
                                    bridgeShareId
                                )
                                loadEnd()
                            }
                        })
                }
                "eventContent" -> {
                    // item1 carries the event status. It must be stored before readDialogKv, which
                    // filters by it.
                    eventStatus = jsonObject.getJSONObject("arguments").getString("item1")
                    readDialogKv()
                }
                "eventRelease" -> {
                    val item0 = jsonObject.getJSONObject("arguments").getString("item0")
                    this.eventRelease(item0)
                }
                "joinerList" ->
                    this.startActivity<ActivityEventJoinList>(
                        "event_id" to jsonObject.getJSONObject("arguments").getString("item0"),
                        "event_status" to jsonObject.getJSONObject("arguments").getString("item1")
                    )
                else -> {}
            }
        }
    }

    /**
     * Builds the sign-in QR dialog in code with Anko. The bitmap comes from
     * QRCodeUtil.createQRCodeBitmap(src, 500) and is shown at 150dp. The save button writes that
     * same bitmap through saveQRCode. It is called both from the page ("eventQRCode") and from the
     * IN_SIGN_IN status dialog.
     */
    private fun alertQRCode(eventName: String, src: String) {
        val bmp = QRCodeUtil.createQRCodeBitmap(src, 500)
        alert {
            customView {
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    padding = dip(25)
                    textView {
                        text = "签到二维码"
                        textSize = 32f
                        textColor = Color.parseColor("#000000")
                    }.lparams(
                        width = wrapContent,
                        height = wrapContent
                    )
                    textView {
                        text = "活动：$eventName"
                        gravity = Gravity.CENTER
                        textSize = 14f
                        textColor = Color.parseColor("#666666")
                    }.lparams(width = wrapContent, height = wrapContent) {
                        this.topMargin = dip(15)
                    }
                    imageView {
                        imageBitmap = bmp
                    }.lparams(width = dip(150), height = dip(150)) {
                        this.topMargin = dip(30)
                    }
                    button {
                        backgroundResource = R.drawable.active_radius50_pink_style
                        textColor = Color.parseColor("#ffffff")
                        textSize = 18f
                        this.onClick {
                            saveQRCode(bmp!!)
                        }
                        text = "保存二维码"
                    }.lparams(width = matchParent, height = dip(50)) {
                        gravity = Gravity.CENTER
                        this.topMargin = dip(30)
                    }
                    textView {
                        text = "活动开始前30分钟，将签到二维码提供给报名 参与活动志愿者扫码签到"
                        gravity = Gravity.CENTER
                        textSize = 12f
                        textColor = Color.parseColor("#999999")
                    }.lparams(width = wrapContent, height = wrapContent) {
                        topMargin = dip(30)
                    }
                }
            }
        }.show()
    }

    /**
     * Does nothing when external storage is not mounted. Each save gets a random UUID file name,
     * so earlier saves are never overwritten. Any failure while writing is only logged, so the
     * success toast appears only after the file is written and the scan broadcast is sent.
     */
    private fun saveQRCode(bitmap: Bitmap) {
        val dcimDir = Environment.DIRECTORY_DCIM
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            return
        }
        val fileName = UUID.randomUUID().toString()
        try {
            // apply runs mkdirs and still yields the DCIM directory itself, so the folder is
            // created before the file is opened in it.
            val file = File(Environment.getExternalStoragePublicDirectory(dcimDir).apply { mkdirs() }, "$fileName.jpg")
            val stream = FileOutputStream(file)
            // JPEG at quality 100, the top of the 0–100 range.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()
            stream.close()
            // Asks the media scanner to index the new file so it shows up in the gallery.
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
            sendBroadcast(intent)
            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("ggg", e.toString())
            e.printStackTrace()
        }
    }

    /**
     * Asks for confirmation before cancelling. The POST "cancel" request is sent only from the
     * confirm button. The dialog width is three quarters of the screen width, divided first: a
     * 1081 px screen gives 1081 / 4 = 270, then 270 * 3 = 810.
     */
    private fun eventCancel(eventId: String) {
        val dialog = CustomDialog(this, R.layout.layout_common_alert)

        val tvTitle = dialog.findViewById<TextView>(R.id.tv_title)
        val tvContent = dialog.findViewById<TextView>(R.id.tv_content)
        val tvCancel = dialog.findViewById<TextView>(R.id.btn_cancel)
        val tvConfirm = dialog.findViewById<TextView>(R.id.btn_confirm)
        tvTitle.text = "提示"
        tvContent.text = "是否确定取消活动"
        // Cancelling only closes the dialog. No request is sent.
        tvCancel.setOnClickListener { dialog.dismiss() }
        tvConfirm.setOnClickListener {
            // The dialog is dismissed before the request starts, so a second tap cannot send the
            // request again.
            dialog.dismiss()
            val body = JSONObject(mapOf("event_id" to eventId))
            loadStart()
            api?.doRESTRequest(
                POST,
                RESTResource.EVENT,
                null,
                "cancel",
                null,
                body,
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(responseBody: JSONObject) {
                        loadEnd()
                        if (responseBody.getInt("code") == REQUEST_SUCCESS) {
                            Toast.makeText(this@ActivityWebViewEvent, "已取消", Toast.LENGTH_SHORT)
                                .show()
                            // Tells event list subscribers to reload, then closes this page
                            // because the event it showed has changed.
                            EventBus.getDefault().post(EventRefreshEventList())
                            this@ActivityWebViewEvent.finish()
                        } else {
                            Toast.makeText(
                                this@ActivityWebViewEvent,
                                responseBody.getString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onError(responseBody: JSONObject) {
                        loadEnd()
                        Toast.makeText(
                            this@ActivityWebViewEvent,
                            responseBody.getString("msg"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                })
        }
        // setLayout is applied after show, when the dialog's window is in place.
        dialog.show()
        dialog.window?.setLayout(
            SystemUtil.getScreenWidth(this) / 4 * 3,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Releases the event at once, with no confirmation. On success it shows a notice that the
     * event awaits review, refreshes the lists and closes.
     */
    private fun eventRelease(eventId: String) {
        val body = JSONObject(mapOf("event_id" to eventId))
        loadStart()
        api?.doRESTRequest(
            POST,
            RESTResource.EVENT,
            null,
            "release",
            null,
            body,
            null,
            object : ApiCallback<JSONObject>() {
                override fun onSuccess(responseBody: JSONObject) {
                    loadEnd()
                    if (responseBody.getInt("code") == REQUEST_SUCCESS) {
                        Toast.makeText(
                            this@ActivityWebViewEvent,
                            "发布成功，请等待审核通过",
                            Toast.LENGTH_SHORT
                        ).show()
                        EventBus.getDefault().post(EventRefreshEventList())
                        this@ActivityWebViewEvent.finish()
                    } else {
                        Toast.makeText(
                            this@ActivityWebViewEvent,
                            responseBody.getString("msg"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onError(responseBody: JSONObject) {
                    loadEnd()
                    Toast.makeText(
                        this@ActivityWebViewEvent,
                        responseBody.getString("msg"),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            })
    }

    /**
     * Opens the edit screen for the event. This page stays open underneath.
     */
    private fun eventEdit(eventId: String) {
        this.startActivity<ActivityReleaseEvent>("event_id" to eventId)
    }

    /**
     * Unlike cancel, delete sends its request at once, with no confirmation dialog.
     */
    private fun eventDelete(eventId: String) {
        val body = JSONObject(mapOf("event_id" to eventId))
        loadStart()
        api?.doRESTRequest(
            POST,
            RESTResource.EVENT,
            null,
            "delete",
            null,
            body,
            null,
            object : ApiCallback<JSONObject>() {
                override fun onSuccess(responseBody: JSONObject) {
                    loadEnd()
                    if (responseBody.getInt("code") == REQUEST_SUCCESS) {
                        Toast.makeText(this@ActivityWebViewEvent, "删除成功", Toast.LENGTH_SHORT)
                            .show()
                        EventBus.getDefault().post(EventRefreshEventList())
                        this@ActivityWebViewEvent.finish()
                    } else {
                        Toast.makeText(
                            this@ActivityWebViewEvent,
                            responseBody.getString("msg"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onError(responseBody: JSONObject) {
                    loadEnd()
                    Toast.makeText(
                        this@ActivityWebViewEvent,
                        responseBody.getString("msg"),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            })
    }

    /**
     * Reads the stored array, using "[]" when the key is absent, and walks it from the last index
     * down to 0. This way remove(i) shifts only entries already visited. Every entry for this
     * event is removed, but only those whose status equals eventStatus are shown. Example: with
     * [A(ev1, IN_RECRUIT), B(ev2), C(ev1, TO_REVIEW)], event ev1 and status TO_REVIEW, C is shown
     * and removed, B is kept, and A is removed unseen, leaving [B].
     */
    private fun readDialogKv() {
        try {
            val jsonArr = JSONArray(kv.decodeString(Constants.KV_DIALOG_EVENT, "[]"))
            for (i in jsonArr.length() - 1 downTo 0) {
                if (jsonArr.getJSONObject(i).getString("event_id") == intent.getStringExtra(
                        "event_id"
                    )
                ) {
                    if (jsonArr.getJSONObject(i).getString("status") == eventStatus) {
                        showDialog(jsonArr.getJSONObject(i))
                    }
                    jsonArr.remove(i)
                    // The store is rewritten after each removal, so removals made before an
                    // exception are already saved.
                    kv.encode(Constants.KV_DIALOG_EVENT, jsonArr.toString())
                }
            }
        } catch (e: Exception) {
            Log.d("ggg", e.toString())
            e.printStackTrace()
        }
    }

    /**
     * Fills the dialog's title and text from the stored message. The "status" value picks the
     * image, button style, label and button action. For any other status, the button keeps its
     * layout defaults and gets no listener here. The width is three quarters of the screen, as in
     * eventCancel.
     */
    private fun showDialog(message: JSONObject) {
        val dialog = CustomDialog(this, R.layout.layout_dialog_event)

        val tvTitle = dialog.findViewById<TextView>(R.id.tv_title)
        val tvContent = dialog.findViewById<TextView>(R.id.tv_content)
        val ivThumb = dialog.findViewById<ImageView>(R.id.iv_thumbnail)
        val tvConfirm = dialog.findViewById<Button>(R.id.btn_confirm)

        tvTitle.text = message.getString("event_name")
        tvContent.text = message.getString("msg")
        when (message.getString("status")) {
            "IN_RECRUIT" -> {
                tvConfirm.setBackgroundResource(R.drawable.active_radius50_pink_style)
                Glide.with(this)
                    .load(R.mipmap.ic_dialog_event_release)
                    .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(50)))
                    .into(ivThumb)
                tvConfirm.text = "邀请志愿者参加"
                tvConfirm.setOnClickListener {
                    dialog.dismiss()
                    // Builds share arguments in the same item0 to item3 shape the page sends:
                    // name, image URL, the event's H5 link and a share path carrying
                    // shareType=event and the id. These go to the single-argument alertShare, with
                    // no type or chain id.
                    val paramsInfo = JSONObject()
                    paramsInfo.apply {
                        put("item0", message.getString("event_name"))
                        put("item1", message.getString("img_url"))
                        put(
                            "item2",
                            Constants.BASE_H5_SERVER + "/wechat/event/" + message.getString(
                                "event_id"
                            )
                        )
                        put(
                            "item3",
                            "/page/home/index?shareType=event&id=" + message.getString("event_id")
                        )
                    }
                    alertShare(paramsInfo)
                }
            }
            "TO_REVIEW" -> {
                Glide.with(this)
                    .load(R.mipmap.ic_dialog_event_review)
                    .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(50)))
                    .into(ivThumb)
                tvConfirm.setBackgroundResource(R.drawable.active_radius50_blue_style)
                tvConfirm.text = "填写活动回顾"
                tvConfirm.setOnClickListener {
                    dialog.dismiss()
                    // Uses this activity's "event_id" extra, not the stored message's, though
                    // readDialogKv only shows messages whose id matches it.
                    this.startActivity<ActivityReleaseReview>(
                        "event_id" to intent.getStringExtra("event_id")
                    )
                }
            }
            "IN_SIGN_IN" -> {
                Glide.with(this)
                    .load(R.mipmap.ic_dialog_event_sign)
                    .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(50)))
                    .into(ivThumb)
                tvConfirm.setBackgroundResource(R.drawable.activity_radius15_yellow_style)
                tvConfirm.text = "查看签到二维码"
                tvConfirm.setOnClickListener {
                    dialog.dismiss()
                    // Reuses the QR dialog with the event name and the "qr_code" value from the
                    // stored message.
                    this.alertQRCode(
                        message.getString("event_name"),
                        message.getString("qr_code")
                    )
                }
            }
        }
        dialog.show()
        dialog.window?.setLayout(
            SystemUtil.getScreenWidth(this) / 4 * 3,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

    }

    /**
     * EasyPermissions calls this method again once the permissions requested with code 200 are all
     * granted. When granted, it opens the dialer with the number filled in through ACTION_DIAL,
     * which does not place the call itself. Otherwise it asks for the permissions with the
     * rationale string.
     */
    @AfterPermissionGranted(200)
    private fun callPhone() {
        if (this.hasPermissions(*perms)) {
            val intent = Intent()
            intent.apply {
                action = Intent.ACTION_DIAL
                data = Uri.parse("tel:$phone")
            }
            startActivity(intent)
        } else {
            this.requestPermissions(
                getString(R.string.msg_call_need_permission),
                200,
                *perms
            )
        }
    }
}
