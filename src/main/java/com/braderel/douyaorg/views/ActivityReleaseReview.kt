/*
 * Runs the screen for writing or editing an event review: a text field plus a grid of images,
 * submitted to the EVENT_REVIEW REST resource. The images list starts with a single placeholder
 * entry whose id is "0" and url is empty. Every insert goes in at size - 1, so the placeholder
 * stays last and the grid shows it as the camera button. With an event_review_id extra, initReview
 * loads the saved content and images and the submit button calls submitEdit; otherwise it calls
 * submitAdd. Picked photos are cropped by the base class with getImageOption, then uploaded, and
 * uploadSuccess adds the returned id and url to the grid.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBaseWithImageCrop
import com.braderel.douyaorg.base.SomethingUploadable
import com.braderel.douyaorg.base.SomethingWithRestApi
import com.braderel.douyaorg.componentview.NoScrollGridView
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshEventList
import com.braderel.douyaorg.utils.EventMessage.EventRefreshHome
import com.braderel.douyaorg.utils.EventMessage.EventRefreshWebView
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.YfApi
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ActivityReleaseReview : ActivityBaseWithImageCrop(), SomethingUploadable {

    /**
     * For ImageView targets, SimpleAdapter's default binding passes the mapped string to
     * setViewImage. This override hands that string to the activity's loadImg instead of letting
     * SimpleAdapter treat it as a resource id or URI.
     */
    class GAdapter(val activity: ActivityReleaseReview, val data: List<Map<String, String>>, layoutResource: Int, fromTag: List<String>, toRsId: List<Int>) : SimpleAdapter(activity, data, layoutResource, fromTag.toTypedArray(), toRsId.toIntArray()) {
        override fun setViewImage(v: ImageView, value: String) {
            activity.loadImg(value, v);
        }
    }
    
    /**
     * An empty value means a new review is being added; otherwise it is sent as "id" by
     * submitEdit.
     */
    var eventReviewId: String = "";
    
    /**
     * Each entry holds "id" and "url". The binder and both submit methods treat id "0" as the
     * placeholder.
     */
    val images: MutableList<Map<String, String>> by lazy { mutableListOf( mapOf("id" to "0" , "url" to "" )) };
    
    /**
     * Maps "url" to iv_image and "id" to iv_close, so the view binder receives the url for the
     * picture view and the id for the close button.
     */
    val gAdapter: GAdapter by lazy { GAdapter(this@ActivityReleaseReview,images,R.layout.layout_item_upload_image, mutableListOf("url", "id"), mutableListOf(R.id.iv_image,R.id.iv_close)) }
    
    /**
     * Options read by the base crop flow: crop at a 4:3 ratio, bounded at 1024 by 1024, with
     * compression quality 80.
     */
    private val iOption: ImageOption by lazy {
        ImageOption().apply {
            compressQuality = 80;
            isCrop = true;
            maxHeight = 1024;
            maxWidth = 1024;
            xRatio = 4F;
            yRatio = 3F;
        }
    };
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initUI, because initUI looks up its views by id.
        setContentView(R.layout.activity_release_review);
        initUI();
    }
    
    private fun initUI() {
        SlideBack.create().attachToActivity(this);
        findViewById<ImageView>(R.id.left_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.bar_title).apply { text = "发布回顾" }
    
        initImageUploader();
        
        // A missing intent or extra yields "", which selects add mode.
        eventReviewId = (intent?.getStringExtra("event_review_id") ?: "");
        if (eventReviewId != "") {
            initReview();
        }
        
        findViewById<EditText>(R.id.ed_content).apply {
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }
        
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
        
                // Shows the current character count on every change.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    this@ActivityReleaseReview.findViewById<TextView>(R.id.tv_count).apply {
                        text = "${s?.length}";
                    }
                }
            })
        };
        
        // The mode is decided at click time from eventReviewId.
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            if (eventReviewId == "") {
                submitAdd();
            } else {
                submitEdit();
            }
        }
    }
    
    private fun initImageUploader() {
        findViewById<NoScrollGridView>(R.id.gv_images).adapter = gAdapter;
        gAdapter.setViewBinder { view, data, textRepresentation ->
            Log.d("binder", view.toString());
            Log.d("binderObject", data.toString());
            Log.d("binderValue", "#${textRepresentation.toString()}#");
        
            // Grid views are recycled, so each branch sets both the click listener and the
            // content, to clear whatever a previous row left on the view.
            when (view.id) {
                R.id.iv_image -> {
                    // An empty url marks the placeholder: tapping it opens the photo choice and it
                    // shows the camera icon.
                    if (textRepresentation == null || textRepresentation!!.isEmpty()) {
                        view.setOnClickListener {
                            showPhotoChoice();
                        };
                        loadImg(R.mipmap.ic_big_camera, view as ImageView);
                    } else {
                        view.setOnClickListener {
                        };
                        loadImg(textRepresentation, view as ImageView);
                    }
                }
    
                // The placeholder's close button is hidden, so it cannot be removed. For an image,
                // tapping close removes the first entry with that id. For example, [{id 12}, {id
                // 0}] becomes [{id 0}].
                R.id.iv_close -> {
                    if (textRepresentation == "0") {
                        view.visibility = View.GONE;
                        view.setOnClickListener{};
                    } else {
                        view.visibility = View.VISIBLE;
                        view.setOnClickListener {
                            val t = images.find { it["id"] == textRepresentation}
                            if (t != null) images.remove(t);
                            gAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            // Returning true tells SimpleAdapter the view is bound, so its default binding does not
            // load the url or id text over it.
            true;
        }
        // Binds the initial placeholder so the camera button appears before any data arrives.
        gAdapter.notifyDataSetChanged();
    }
    
    private fun initReview() {
        loadStart();
        // Asks for the detail by the "event_id" extra, not by eventReviewId.
        api?.doRESTRequest(
            POST,
            RESTResource.EVENT_REVIEW,
            null,
            "getDetail",
            null,
            JSONObject(mapOf(
                "event_id" to (intent.getStringExtra("event_id"))
            )),
            null,
            object: ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    Log.d("ggg", resp.toString());
                    loadEnd();
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        findViewById<EditText>(R.id.ed_content).setText(
                            resp.getJSONObject("data").getString("content"));
                        // img_lists and img_lists_url are parallel arrays read at the same index.
                        var ids = resp.getJSONObject("data").getJSONArray("img_lists");
                        var urls = resp.getJSONObject("data").getJSONArray("img_lists_url");
                        // insert before the trailing "add image" placeholder
                        (0..(ids.length()-1)).forEach {
                            // With the placeholder at index 0 and two images, the first goes to 0
                            // and the second to 1, leaving the placeholder at 2. Server order is
                            // kept, and an empty array gives an empty range, so nothing is added.
                            images.add(images.size - 1, mapOf("id" to ids.getString(it), "url" to urls.getString(it)));
                        }
                        gAdapter.notifyDataSetChanged();
                        
                    } else {
                        Toast.makeText(this@ActivityReleaseReview, resp.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }
    
                override fun onError(resp: JSONObject) {
                    loadEnd();
                    Toast.makeText(this@ActivityReleaseReview, resp.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        )
    }
    
    internal fun submitAdd() {
        var text = findViewById<EditText>(R.id.ed_content).text;
        // Empty text stops the submit with a prompt, before any request is sent.
        if (text.length == 0) {
            Toast.makeText(this@ActivityReleaseReview, "请输入活动感想", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Collects every id except the placeholder "0", in grid order.
        var idLists = mutableListOf<String>();
        (0..(images.size-1)).forEach {
            if (images[it]["id"].toString() != "0") {
                idLists.add(images[it]["id"].toString());
            }
        }
        
        loadStart();
        // img_lists is sent as the Kotlin list's string form, for example "[12, 15]", not as a
        // JSON array.
        api?.doRESTRequest(
            POST,
            RESTResource.EVENT_REVIEW,
            null,
            "add",
            null,
            JSONObject(mapOf(
                "event_id" to intent.getStringExtra("event_id"),
                "content" to findViewById<EditText>(R.id.ed_content).text.toString(),
                "img_lists" to idLists.toString()
            )),
            null,
            object: ApiCallback<JSONObject>() {
                // A failing code shows the server message and keeps the screen open so the user
                // can retry.
                override fun onSuccess(resp: JSONObject) {
                    Log.d("ggg", resp.toString());
                    loadEnd();
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        Toast.makeText(this@ActivityReleaseReview, "发布成功", Toast.LENGTH_SHORT).show();
                        // Posts three refresh events so other screens reload before this one
                        // finishes.
                        EventBus.getDefault().post(EventRefreshWebView());
                        EventBus.getDefault().post(EventRefreshEventList());
                        EventBus.getDefault().post(EventRefreshHome());
                        finish();
                    } else {
                        Toast.makeText(this@ActivityReleaseReview, resp.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }
    
                override fun onError(resp: JSONObject) {
                    loadEnd();
                    Toast.makeText(this@ActivityReleaseReview, resp.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        )
    }
    
    internal fun submitEdit() {
        var text = findViewById<EditText>(R.id.ed_content).text;
        if (text.length == 0) {
            Toast.makeText(this@ActivityReleaseReview, "请输入活动感想", Toast.LENGTH_SHORT).show();
            return;
        }
        
        var idLists = mutableListOf<String>();
        (0..(images.size-1)).forEach {
            if (images[it]["id"].toString() != "0") {
                idLists.add(images[it]["id"].toString());
            }
        }
        
        loadStart();
        // Unlike submitAdd, this request identifies the review by eventReviewId rather than by
        // event_id.
        api?.doRESTRequest(
            POST,
            RESTResource.EVENT_REVIEW,
            null,
            "edit",
            null,
            JSONObject(mapOf(
                "id" to eventReviewId,
                "content" to findViewById<EditText>(R.id.ed_content).text.toString(),
                "img_lists" to idLists.toString()
            )),
            null,
            object: ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd();
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        Toast.makeText(this@ActivityReleaseReview, "修改成功", Toast.LENGTH_SHORT).show();
                        // Only the web view refresh is posted after an edit.
                        EventBus.getDefault().post(EventRefreshWebView());
                        finish();
                    } else {
                        Toast.makeText(this@ActivityReleaseReview, resp.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }
    
                override fun onError(resp: JSONObject) {
                    loadEnd();
                    Toast.makeText(this@ActivityReleaseReview, resp.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        )
    }
    
    override fun getImageOption(): ImageOption {
        return iOption;
    }
    
    /**
     * Called with the path of the cropped file, which is uploaded at once.
     */
    override fun saveImg(filePath: String) {
        upload(filePath, null);
    }
    
    /**
     * Inserts the uploaded image just before the trailing placeholder, so the add button stays
     * last.
     */
    override fun uploadSuccess(resp: JSONObject) { // Upload file successfully
        if (resp.getInt("code") == REQUEST_SUCCESS) {
            var data = resp.getJSONObject("data");
            images.add(images.size - 1, mapOf("id" to data.getString("img_id"), "url" to data.getString("img_url")));
            gAdapter.notifyDataSetChanged();
        } else {
            // Falls back to a generic message when msg is null.
            Toast.makeText(this, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show();
        }
    }
    
    override fun uploadError(resp: JSONObject) { // onError
    }
    
    override fun onProgressPercent(p: Float) { // progress
    }
    
    override fun getAPI(): YfApi {
        // Throws if api is null, whereas the api?. calls above simply skip the request.
        return api!!;
    }
    
    override fun getApiREST(): SomethingWithRestApi.ApiREST {
        // Uploads go to the IMAGE resource, with the current token as a query parameter.
        return SomethingWithRestApi.ApiREST(POST, RESTResource.IMAGE + "?token=" + CustomConfig.getInstance().token);
    }
    
    override fun getFileType(): String {
        return "img";
    }
    
    override fun getOwnerContext(): Context {
        return this;
    }
}
