/*
 * Hosts a web page and links it to native code in both directions. onCreate builds the WebView,
 * registers Bridge, loads getUrl and subscribes to EventBus, and onDestroy unsubscribes. Page
 * messages arrive on a WebView background thread, are normalised there by parseH5Message, and are
 * handed to handleH5Request on the UI thread. The page's own title fills tv_title until
 * setWebViewTitle fixes one. alertShare reads its fields from the normalised arguments and sends
 * on a worker thread, because the thumbnail is fetched over the network.
 */
package com.braderel.douyaorg.base

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.braderel.douyaorg.R
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.utils.BitmapUtil
import com.braderel.douyaorg.utils.EventMessage.EventRefreshWebView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URL
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.selector
import org.jetbrains.anko.toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Two separate codes so the two permission results can be told apart.
 */
private const val REQUEST_CODE_PERMISSIONS = 200
private const val REQUEST_CODE_PERMISSIONS2 = 201

/**
 * A screen that shows an H5 page (getUrl) in the layout's WebView. The page talks to the app
 * through the JavaScript object "android": android.postMessage('{"type": .., "arguments": ..}'),
 * where arguments is an array or an {item0, item1, ..} object; each message reaches
 * handleH5Request on the UI thread as {type, arguments: {item0, ..}}. The page reloads on
 * EventRefreshWebView, and alertShare shares it to WeChat.
 */
abstract class ActivityWebViewBase : ActivityBase() {
    /**
     * Non-null once setWebViewTitle has run; from then on onReceivedTitle leaves tv_title alone.
     */
    private var fixedTitle: String? = null
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
        private set

    abstract fun getContentViewId(): Int

    abstract fun getUrl(): String

    /**
     * The default ignores every message; overrides branch on obj's type and read arguments.itemN.
     */
    open fun handleH5Request(obj: JSONObject) {}

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentViewId())
        WebView.setWebContentsDebuggingEnabled(Constants.WEBVIEW_DEBUG_ENABLE)
        webView = findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                if (fixedTitle == null && title != null) findViewById<TextView>(R.id.tv_title)?.text = title
            }
        }
        // The interface must be added before loadUrl so that the object exists on the first page
        // load.
        webView.addJavascriptInterface(this.Bridge(), "android")
        webView.loadUrl(getUrl())
        // Registered after webView is assigned, so a refresh event cannot reach it uninitialised.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventReceive(event: EventRefreshWebView) {
        // EventBus delivers on the posting thread by default, and WebView may only be touched on
        // the UI thread.
        runOnUiThread { webView.reload() }
    }

    fun setWebViewTitle(title: String) {
        fixedTitle = title
        findViewById<TextView>(R.id.tv_title)?.text = title
    }

    /** Turns a page message into {type, arguments: {item0, ..}}. */
    fun parseH5Message(message: String): JSONObject {
        // Throws JSONException when message is not a JSON object or lacks type. For example,
        // {"type":"share","arguments":["t",5]} becomes {type:"share", arguments:{item0:"t",
        // item1:"5"}}: array items are stringified, an object is passed through as is, and
        // anything else becomes {}.
        val raw = JSONObject(message)
        val args = raw.opt("arguments")
        val items = when (args) {
            is JSONArray -> JSONObject().apply { for (i in 0 until args.length()) put("item$i", args.get(i).toString()) }
            is JSONObject -> args
            else -> JSONObject()
        }
        return JSONObject().put("type", raw.getString("type")).put("arguments", items)
    }

    /**
     * Its methods are called on a WebView thread, so parsing happens there and only the handler
     * call is moved to the UI thread.
     */
    inner class Bridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            val obj = parseH5Message(message)
            runOnUiThread { handleH5Request(obj) }
        }
    }

    /**
     * Shares the page to WeChat: item0 title, item1 image URL (the thumbnail), item2 the page's
     * link and item3 the mini-program path. Friends get the mini program, Moments the web page.
     */
    fun alertShare(args: JSONObject, type: String = "", shareId: String = "") {
        // Index 1 shares to Moments as a web page; any other index shares to a chat as a mini
        // program.
        selector("分享到", listOf("微信好友", "朋友圈")) { _, i -> shareToWeChat(args, type, shareId, i == 1) }
    }

    private fun shareToWeChat(args: JSONObject, type: String, shareId: String, timeline: Boolean) {
        val wx = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, true)
        wx.registerApp(Constants.WX_APP_ID)
        // Without the client installed, a toast is shown and no thread is started.
        if (!wx.isWXAppInstalled) {
            toast("您还未安装微信客户端")
            return
        }
        val link = args.optString("item2")
        // With a shareId, tracking parameters are appended using & if the path already has a query
        // and ? otherwise: "pages/a?x=1" with shareId 5 and type t becomes
        // "pages/a?x=1&shareId=5&shareType=t".
        val path = args.optString("item3").let { p ->
            if (shareId.isEmpty()) p else "$p${if (p.contains("?")) "&" else "?"}shareId=$shareId&shareType=$type"
        }
        // The thumbnail download is blocking network I/O, so the whole request is built and sent
        // off the UI thread.
        Thread {
            // Any download or decode failure, including a blank item1 that makes URL throw, leaves
            // thumb null, and the message is sent without a thumbnail.
            val thumb = try {
                URL(args.optString("item1")).openStream().use { BitmapFactory.decodeStream(it) }
                    ?.let { Bitmap.createScaledBitmap(it, 150, 120, true) }
            } catch (e: Exception) {
                null
            }
            val obj = if (timeline) WXWebpageObject(link) else WXMiniProgramObject().apply {
                webpageUrl = link
                userName = Constants.WX_MINI_ID
                this.path = path
                miniprogramType = Constants.WX_SHARE_MINIPROGRAM_TYPE
            }
            val msg = WXMediaMessage(obj).apply {
                title = args.optString("item0")
                if (thumb != null) thumbData = BitmapUtil.bmpToByteArray(thumb, true)
            }
            wx.sendReq(SendMessageToWX.Req().apply {
                // The timestamp makes each share's transaction id distinct.
                transaction = "share${System.currentTimeMillis()}"
                message = msg
                scene = if (timeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
            })
        }.start()
    }
}
