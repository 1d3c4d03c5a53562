/*
 * Runs a feedback form where the user picks one of four categories, types a message and attaches
 * images before posting everything as JSON to "submitFeedback". Four switches act as a single
 * choice and write "1" into one of the four category fields, which are cleared otherwise. Images
 * come in through saveImg, are uploaded, and uploadSuccess inserts each returned id and url into
 * images, which GAdapter shows in a grid with a camera tile kept last. On submit the image ids are
 * collected, the text is checked, and a success response opens ActivityFeedbackSuccess and closes
 * this screen.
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

import com.kyleduo.switchbutton.SwitchButton
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBaseWithImageCrop
import com.braderel.douyaorg.base.SomethingUploadable
import com.braderel.douyaorg.base.SomethingWithRestApi
import com.braderel.douyaorg.componentview.NoScrollGridView
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.YfApi
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class ActivityFeedback : ActivityBaseWithImageCrop(), SomethingUploadable {

    /**
     * Backing list for the image grid, starting with one placeholder entry whose id is "0" and url
     * is empty; the binder draws it as the add-photo tile, and uploads are inserted ahead of it so
     * it stays last.
     */
    private val images: MutableList<Map<String, String>> by lazy { mutableListOf(mapOf("id" to "0", "url" to "")) }

    private val gAdapter: GAdapter by lazy {
        // Binds each map's "url" to iv_image and its "id" to iv_close; the view binder in
        // initImageUploader decides what each text means.
        GAdapter(this, images, R.layout.layout_item_upload_image, mutableListOf("url", "id"), mutableListOf(R.id.iv_image, R.id.iv_close))
    }

    /**
     * Crop settings handed out by getImageOption: a 4:3 crop of at most 1024 by 1024 pixels,
     * compressed at quality 80.
     */
    private val iOption: ActivityBaseWithImageCrop.ImageOption by lazy {
        ActivityBaseWithImageCrop.ImageOption().apply {
            compressQuality = 80
            isCrop = true
            maxHeight = 1024
            maxWidth = 1024
            xRatio = 4f
            yRatio = 3f
        }
    }

    /**
     * Ids of uploaded images sent with the feedback, filled only by submit.
     */
    private var imgIdLists: MutableList<String> = ArrayList()

    /**
     * Category fields are "1" for the chosen category and "" otherwise; this one starts at "1"
     * because initUI checks switchButton1 at start.
     */
    var fbt_performance_experience: String = "1"
    var fbt_function_unusual: String = ""
    var fbt_product_advice: String = ""
    var fbt_others: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initUI();
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.bar_title).text = "问题反馈";

        //初始化增加图片按钮
        initImageUploader()

        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            submit()
        }
        handleSwitchButton();
        findViewById<EditText>(R.id.ed_content).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the typed length on every change, e.g. typing "abc" shows 3.
                findViewById<TextView>(R.id.tv_count).text = s?.length.toString()
            }

        })
    }

    private fun handleSwitchButton() {
        // Checked before any listener is attached, so no listener runs here; the default "1" above
        // already matches it.
        findViewById<SwitchButton>(R.id.switchButton1).setChecked(true);
        // Each of the four listeners keeps the switches exclusive: it clears every field, sets its
        // own to "1", then unchecks the other three. Their else branches clear only their own
        // fields, so the new "1" survives; calling resetSwitchButton after setting the field would
        // wipe it.
        findViewById<SwitchButton>(R.id.switchButton1).setOnCheckedChangeListener({ buttonView, isChecked ->
            if (isChecked) {
                resetSwitchButton()
                fbt_performance_experience = "1"
                findViewById<SwitchButton>(R.id.switchButton2).setChecked(false);
                findViewById<SwitchButton>(R.id.switchButton3).setChecked(false);
                findViewById<SwitchButton>(R.id.switchButton4).setChecked(false);
            } else {
                // Unchecking the active switch leaves every category field empty, and submit still
                // goes ahead.
                fbt_performance_experience = ""
            }
        });
        findViewById<SwitchButton>(R.id.switchButton2).setOnCheckedChangeListener({ buttonView, isChecked ->
            if (isChecked) {
                resetSwitchButton()
                fbt_function_unusual = "1"
                findViewById<SwitchButton>(R.id.switchButton1).setChecked(false);
                findViewById<SwitchButton>(R.id.switchButton3).setChecked(false);
                findViewById<SwitchButton>(R.id.switchButton4).setChecked(false);
            } else {
                fbt_function_unusual = ""
            }
        });
        findViewById<SwitchButton>(R.id.switchButton3).setOnCheckedChangeListener({ buttonView, isChecked ->
            if (isChecked) {
                resetSwitchButton()
                fbt_product_advice = "1"
                findViewById<SwitchButton>(R.id.switchButton1).setChecked(false);
                findViewById<SwitchButton>(R.id.switchButton2).setChecked(false);
                findViewById<SwitchButton>(R.id.switchButton4).setChecked(false);
            } else {
                fbt_product_advice = ""
            }
        });
        findViewById<SwitchButton>(R.id.switchButton4).setOnCheckedChangeListener({ buttonView, isChecked ->
            if (isChecked) {
                resetSwitchButton()
                fbt_others = "1"
                findViewById<SwitchButton>(R.id.switchButton1).setChecked(false);
                findViewById<SwitchButton>(R.id.switchButton2).setChecked(false);
                findViewById<SwitchButton>(R.id.switchButton3).setChecked(false);
            } else {
                fbt_others = ""
            }
        });
    }

    private fun resetSwitchButton() {
        fbt_performance_experience = "";
        fbt_function_unusual = "";
        fbt_product_advice = "";
        fbt_others = "";
    }

    private fun isValid(): Boolean {
        // Only exactly empty text fails; text of spaces alone passes.
        if (findViewById<EditText>(R.id.ed_content).text.toString() == "") {
            Toast.makeText(this, "意见反馈填写不完整，请填写完成后再重新提交，谢谢。", Toast.LENGTH_SHORT).show()
            return false;
        }
        return true;
    }

    internal fun submit() {
        // rebuilt on every attempt so repeated submits don't duplicate ids
        imgIdLists.clear()
        // Skips the placeholder with id "0"; images with ids 12 and 15 plus the placeholder yield
        // ["12", "15"].
        for (image in images) {
            if (image["id"].toString() != "0") {
                imgIdLists.add(image["id"].toString());
            }
        }
        if (!isValid()) {
            return;
        }
        // arr_img_id is the list's toString, so the server gets a string such as "[12, 15]", or
        // "[]" with no images, not a JSON array.
        val hMap = mapOf("fbt_performance_experience" to fbt_performance_experience,
                "fbt_function_unusual" to fbt_function_unusual,
                "fbt_product_advice" to fbt_product_advice,
                "fbt_others" to fbt_others,
                "feedback" to findViewById<EditText>(R.id.ed_content).text.toString(),
                "arr_img_id" to imgIdLists.toString()
                );

        val jObj = JSONObject(hMap);
        // loadEnd is called in both callbacks below, so the loading state ends whether the request
        // succeeds or fails.
        loadStart();
        api?.doRESTRequest(
                POST, RESTResource.APP, null, "submitFeedback", null, jObj, null, object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                Log.d("ggg", resp.toString());
                loadEnd()
                // A response reaching onSuccess can still carry a failure code; only
                // REQUEST_SUCCESS leaves the screen, otherwise the server's msg is shown and the
                // form is kept.
                if (resp.getInt("code") == REQUEST_SUCCESS) {
                    startActivity<ActivityFeedbackSuccess>();
                    finish();
                } else {
                    toast(resp.getString("msg"))
                }
            }

            override fun onError(resp: JSONObject) {
                loadEnd()
                toast(resp.getString("msg"))
            }
        })
    }


    private fun initImageUploader() {
        val gv = findViewById<NoScrollGridView>(R.id.gv_images);
        gv.adapter = gAdapter
        gAdapter.setViewBinder { view, data, textRepresentation ->

            Log.d("binder", view.toString())
            Log.d("binderObject", data.toString())
            Log.d("binderValue", "#$textRepresentation#")

            // The binder runs once per mapped view of each row, so a row's url drives iv_image and
            // its id drives iv_close.
            when (view.id) {
                R.id.iv_image -> {

                    // An empty url marks the placeholder row, whose tap opens the photo choice;
                    // the chosen file comes back through saveImg.
                    if (textRepresentation.isNullOrEmpty()) {
                        view.setOnClickListener {
                            showPhotoChoice()
                        }

                        loadImg(R.mipmap.ic_big_camera, view as ImageView)
                    } else {
                        // Replaces any listener left from an earlier binding, since SimpleAdapter
                        // reuses row views.
                        view.setOnClickListener {
                        }

                        loadImg(textRepresentation, view as ImageView)
                    }
                }
                R.id.iv_close -> {
                    // The placeholder row gets no delete button.
                    if (textRepresentation == "0") {
                        view.visibility = View.GONE
                        view.setOnClickListener {
                        }
                    } else {
                        view.visibility = View.VISIBLE
                        view.setOnClickListener {
                            // Removes the first entry with this row's id and redraws; submit
                            // rebuilds imgIdLists from images, so the removed id is not sent.
                            images.find { it["id"] == textRepresentation }?.run { images.remove(this) }
                            gAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            // Returning true tells SimpleAdapter the view is bound, so its default binding (for an
            // ImageView, GAdapter.setViewImage) does not load the url or id text over it.
            true
        }
        gAdapter.notifyDataSetChanged()
    }

    override fun getImageOption() = iOption

    /**
     * Starts uploading the file at filePath; the outcome comes back through uploadSuccess or
     * uploadError.
     */
    override fun saveImg(filePath: String) {
        upload(filePath, null)
    }

    /**
     * Upload failures show no message and leave the grid unchanged.
     */
    override fun uploadError(resp: JSONObject) {
    }

    override fun uploadSuccess(resp: JSONObject) {
        if (resp.getInt("code") == REQUEST_SUCCESS) {
            val data = resp.getJSONObject("data");
            // Inserting at size - 1 keeps the placeholder last: with [A, placeholder] the size is
            // 2, so the new image goes to index 1, giving [A, B, placeholder].
            images.add(images.size - 1, mapOf<String, String>("id" to data.getString("img_id"), "url" to data.getString("img_url")))
            gAdapter.notifyDataSetChanged()
        } else {
            toast(resp.getString("msg") ?: "未知错误")
        }
    }

    override fun getOwnerContext(): Context = this

    /**
     * Throws a NullPointerException if api is still null.
     */
    override fun getAPI(): YfApi = api!!

    override fun getFileType() = "img"

    override fun getApiREST(): SomethingWithRestApi.ApiREST {
        // Uploads are POSTed to the image resource with the current token added as a query
        // parameter.
        return SomethingWithRestApi.ApiREST(POST, RESTResource.IMAGE + "?token=" + CustomConfig.instance.token)
    }

    /**
     * Upload progress is not shown.
     */
    override fun onProgressPercent(progress: Float) {}

    /**
     * SimpleAdapter whose image loading goes through the activity's loadImg instead of
     * SimpleAdapter's default handling of the value as a resource id or URI.
     */
    class GAdapter(val activity: ActivityFeedback, val data: List<Map<String, String>>, layoutResource: Int, from_tag: List<String>, to_rsId: List<Int>) : SimpleAdapter(activity, data, layoutResource, from_tag.toTypedArray(), to_rsId.toIntArray()) {
        override fun setViewImage(v: ImageView, value: String) {
            activity.loadImg(value, v)
        }
    }
}
