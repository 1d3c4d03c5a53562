/*
 * Runs the first step of the organization certification form. In "detail" mode it also fills the
 * form from the user's last submission and submits it directly. The intent's "type" extra picks
 * the mode in initUI, which wires pickers for region, founding date, scale and organization types.
 * Scale and types come back from child activities through onActivityResult, matched by the two
 * request codes. Uploaded licence images live in the images list behind the grid adapter, with the
 * placeholder kept last, and the id of images[0] is what gets sent. Both submit paths run isValid
 * first, then POST the same fields to the user resource, differing only in action and next screen.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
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
import java.util.Calendar
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONArray
import org.json.JSONObject

class ActivityCertificationFirstStep : ActivityBaseWithImageCrop(), SomethingUploadable {

    /**
     * Request code for the scale picker; onActivityResult matches it to read cert_scale_id and
     * cert_scale back.
     */
    private val reqCodeChoice = 10001
    /**
     * Request code for the organization-type picker; onActivityResult matches it to rebuild both
     * type lists.
     */
    private val reqCodeChoice2 = 10002
    /**
     * Selects the screen mode in initUI: "certification" checks the data and moves to the second
     * step, "detail" loads the last submission and submits it. It falls back to "certification"
     * when the extra is absent.
     */
    private var type : String = "certification"
    /**
     * Region code sent as cert_ad_code. It keeps this initial value until a district is picked or
     * the detail response supplies one.
     */
    internal var cert_ad_code = "440605"
    /**
     * Nullable because the scale picker's result extra may be missing; chooseScale then passes the
     * text "null" as the current choice.
     */
    private var cert_scale_id: String? = ""
    private var cert_img_id = ""
    /**
     * Type ids and type names are kept as two parallel lists, filled in the same order by
     * formatType or onActivityResult.
     */
    private var cert_arr_org_type_id = mutableListOf<String>()
    private var cert_arr_org_type = mutableListOf<String>()


    // Starts with a placeholder entry (id "0") that stands for "no image uploaded yet"
    internal val images: MutableList<Map<String, String>> by lazy {
        mutableListOf<Map<String, String>>(mapOf("id" to "0", "url" to ""))
    }

    /**
     * SimpleAdapter over the images maps, binding "url" to iv_image and "id" to iv_close through
     * the layout given in gAdapter.
     */
    internal class GAdapter(
            val activity: ActivityCertificationFirstStep,
            val data: List<Map<String, String>>,
            layoutResource: Int,
            from_tag: List<String>,
            to_rsId: List<Int>) :
            SimpleAdapter(activity, data, layoutResource, from_tag.toTypedArray(), to_rsId.toIntArray()) {

        /**
         * SimpleAdapter calls this for an ImageView whose bound value is a string and that the
         * view binder left unhandled. The value goes to the activity's loadImg instead of
         * SimpleAdapter's own resource-id or URI handling.
         */
        override fun setViewImage(v: ImageView, value: String) {
            activity.loadImg(value, v)
        }
    }

    /**
     * Built over the same images list object, so adding to images and then calling
     * notifyDataSetChanged is enough to refresh the grid.
     */
    internal val gAdapter: GAdapter by lazy {
        GAdapter(
                this,
                images, R.layout.layout_item_upload_image,
                mutableListOf("url", "id"),
                mutableListOf(R.id.iv_image, R.id.iv_close))
    }

    private val iOption: ImageOption by lazy { ImageOption() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certification_first_step)
        // initUI runs before initImageUploader. In detail mode the request started there may add
        // to images before the grid adapter is attached; the lazy gAdapter is created on first use
        // either way.
        initUI()
        initImageUploader()
    }

    private fun initUI() {
        val helper = SlideBack.create()
        helper.attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener { finish() }

        // A missing extra yields null here, which the elvis turns into the default mode.
        type = intent.getStringExtra("type") ?: "certification"

        // The current code is handed to the picker as its starting point; the result arrives in
        // onDistrictPicked.
        findViewById<RelativeLayout>(R.id.btn_choose_address).setOnClickListener { pickDistrict(cert_ad_code) }
        findViewById<RelativeLayout>(R.id.btn_choose_time).setOnClickListener { pickTime() }
        findViewById<RelativeLayout>(R.id.btn_choose_scale).setOnClickListener { chooseScale() }
        findViewById<RelativeLayout>(R.id.btn_choose_type).setOnClickListener { chooseType() }

        when (type) {
            "certification" -> {
                findViewById<TextView>(R.id.bar_title).text = "机构认证"
                findViewById<Button>(R.id.btn_submit).setOnClickListener { checkForCertification() }
            }
            "detail" -> {
                findViewById<TextView>(R.id.bar_title).text = "认证资料"
                findViewById<Button>(R.id.btn_submit).text = "提交认证"
                findViewById<LinearLayout>(R.id.step_bar).visibility = View.GONE
                findViewById<NestedScrollView>(R.id.scroll_view).setPadding(0, 100, 0, 0)

                findViewById<Button>(R.id.btn_submit).setOnClickListener { submitCertification() }

                // Detail mode fetches the last certification data and copies each field into its
                // view. getString throws if a key is absent, so every key read here is expected in
                // the response.
                api?.doRESTRequest(
                        POST,
                        RESTResource.USER,
                        action = "lastForCertification",
                        callback = object : ApiCallback<JSONObject>() {
                            override fun onSuccess(resp: JSONObject) {
                                loadEnd()
                                Log.d("ggg", resp.toString())
                                if (resp.getInt("code") == REQUEST_SUCCESS) {
                                    val data = resp.getJSONObject("data")
                                    // Fills the type id and name lists and the cert_type label
                                    // before the other fields are set.
                                    formatType(
                                            data.getString("cert_arr_org_type_id"),
                                            data.getJSONArray("cert_arr_org_type")
                                    )
                                    findViewById<EditText>(R.id.cert_name).setText(data.getString("cert_name"))
                                    findViewById<EditText>(R.id.cert_nickname).setText(data.getString("cert_nickname"))
                                    findViewById<EditText>(R.id.cert_leader_name).setText(data.getString("cert_leader_name"))
                                    // The region comes from the submitted cert_ad_code.
                                    cert_ad_code = data.optString("cert_ad_code", cert_ad_code)
                                    // The label is rebuilt from the code through districtUtil
                                    // rather than taken from the response.
                                    findViewById<TextView>(R.id.text_address_choose).setText("${districtUtil.getProvinceName(cert_ad_code)} ${districtUtil.getCityName(cert_ad_code)} ${districtUtil.getDistrictName(cert_ad_code)}")
                                    findViewById<TextView>(R.id.text_address_choose).setTextColor(resources.getColor(R.color.m_charcoal_grey))
                                    findViewById<EditText>(R.id.cert_address).setText(data.getString("cert_address"))
                                    findViewById<EditText>(R.id.cert_business_scope).setText(data.getString("cert_business_scope"))
                                    findViewById<TextView>(R.id.cert_establish_time).setText(data.getString("cert_establish_time"))
                                    findViewById<TextView>(R.id.cert_establish_time).setTextColor(resources.getColor(R.color.m_charcoal_grey))
                                    findViewById<TextView>(R.id.cert_scale).text = data.getString("org_scale_name")
                                    // The scale id and its display name come as separate keys:
                                    // org_scale_name is shown, cert_scale is kept for submission.
                                    cert_scale_id = data.getString("cert_scale")
                                    findViewById<TextView>(R.id.cert_scale).setTextColor(resources.getColor(R.color.m_charcoal_grey))
                                    findViewById<TextView>(R.id.cert_type).setTextColor(resources.getColor(R.color.m_charcoal_grey))
                                    findViewById<EditText>(R.id.cert_description).setText(data.getString("cert_description"))

                                    // Inserting at index 0 puts the loaded licence first and
                                    // leaves the placeholder last. images[0] then carries a real
                                    // id, so isValid accepts it and the payload sends it.
                                    images.add(0, mapOf("id" to data.getString("cert_img_id"), "url" to data.getString("cert_img_path")))
                                    gAdapter.notifyDataSetChanged()
                                } else {
                                    toast(resp.getString("msg") ?: "未知错误")
                                }
                            }

                            override fun onError(resp: JSONObject) {
                                toast(resp.getString("msg") ?: "未知错误")
                                loadEnd()
                            }
                        }
                )
            }
        }
    }


    private fun initImageUploader() {
        findViewById<NoScrollGridView>(R.id.gv_images).adapter = gAdapter
        // The view binder is set after the adapter is attached, and notifyDataSetChanged re-binds
        // the items with it.
        gAdapter.viewBinder = ImageUploaderViewBinder(this)
        gAdapter.notifyDataSetChanged()
    }

    internal fun pickTime() {
        // All three calendars start at now. selectedDate is the wheel's initial value, and endDate
        // caps the range at today, so future dates cannot be picked.
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()
        // Date.year counts from 1900 and Date.month from 0, hence the +1900 and +1. For example, 7
        // March 2015 is shown as "2015-3-7", with no zero padding.
        val pvTime: TimePickerView = TimePickerBuilder(this,
                OnTimeSelectListener { date, v ->
                    findViewById<TextView>(R.id.cert_establish_time).text =
                            "${date.year + 1900}-${date.month + 1}-${date.date}"
                    findViewById<TextView>(R.id.cert_establish_time).setTextColor(resources.getColor(R.color.m_charcoal_grey))
                })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .setDate(selectedDate)
                .setRangDate(startDate.apply { set(1900, 0, 1) }, endDate)
                .isCyclic(true)
                .setLabel("年", "月", "日", "时", "分", "秒")
                .setTitleText("成立时间")
                .setSubmitColor(resources.getColor(R.color.m_pink))
                .setCancelColor(resources.getColor(R.color.m_pink))
                .build()
        pvTime.show()
    }

    internal fun chooseScale() {
        // The current scale id is sent as "choice". A null id becomes the text "null" through
        // Kotlin's nullable toString.
        startActivityForResult(intentFor<ActivityCertificationChoiceScale>(
                "title" to "机构规模",
                "type" to "scale",
                "choice" to (cert_scale_id.toString())), reqCodeChoice)
    }

    internal fun chooseType() {
        // Names go out as a JSON array string, while ids go out as Kotlin's list text, e.g. "[3,
        // 5]".
        val names = JSONArray()
        for (name in cert_arr_org_type) {
            names.put(name)
        }

        startActivityForResult(intentFor<ActivityCertificationChoiceType>(
                "ids" to (cert_arr_org_type_id.toString()),
                "names" to (names.toString())), reqCodeChoice2)

    }

    /**
     * Appends to the existing id and name lists rather than replacing them, and builds the label
     * joined with "、 ". For example, names ["A","B","C"] give "A、 B、 C".
     */
    private fun formatType(api_cert_arr_org_type_id : String, api_cert_arr_org_type : JSONArray) {
        var types = JSONArray()
        var type_names = JSONArray()

        // The literal text "null" is treated as no ids; any other text must parse as a JSON array
        // or the constructor throws.
        if(api_cert_arr_org_type_id != "null") types = JSONArray(api_cert_arr_org_type_id)
        if(api_cert_arr_org_type.length() > 0) type_names = api_cert_arr_org_type

        var string = ""

        // With an empty array the range is 0..-1, so neither loop runs and the label becomes "".
        for(i in 0..(types.length() - 1)) {
            cert_arr_org_type_id.add(cert_arr_org_type_id.size, types.getString(i)) // put id to list
        }
        for(i in 0..(type_names.length() - 1)) {
            if (i == 0) string = type_names.getString(i) else string = "$string、 ${type_names.getString(i)}"
            cert_arr_org_type.add(cert_arr_org_type.size, type_names.getString(i))
        }

        findViewById<TextView>(R.id.cert_type).text = string
        findViewById<TextView>(R.id.cert_type).setTextColor(resources.getColor(R.color.m_charcoal_grey))
    }


    /**
     * Expects a non-null district code; the !! throws otherwise. The displayed text uses the names
     * passed in, not a lookup of the code.
     */
    override fun onDistrictPicked(district: String?, provinceName: String?, cityName: String?, districtName: String?) {
        cert_ad_code = district!!
        findViewById<TextView>(R.id.text_address_choose)
                .text = "$provinceName $cityName $districtName"
        findViewById<TextView>(R.id.text_address_choose).setTextColor(resources.getColor(R.color.m_charcoal_grey))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == reqCodeChoice && resultCode == Activity.RESULT_OK) {
            // Assigned even when the label is not updated, so a result without the extra leaves
            // cert_scale_id null.
            cert_scale_id = data?.getStringExtra("cert_scale_id")

            val text = data?.getStringExtra("cert_scale")
            // The label changes only when both a name and a non-empty id came back.
            if (!text.isNullOrEmpty() && cert_scale_id != "") {
                findViewById<TextView>(R.id.cert_scale).text = text
                findViewById<TextView>(R.id.cert_scale).setTextColor(resources.getColor(R.color.m_charcoal_grey))

            }
        } else if(requestCode == reqCodeChoice2 && resultCode == Activity.RESULT_OK) {
            // New lists replace the old ones, so a second pick does not pile onto the first,
            // unlike formatType.
            cert_arr_org_type_id = mutableListOf()
            cert_arr_org_type = mutableListOf()
            var string = ""

            // Both extras are parsed as JSON array text; ids and names are read in order into the
            // parallel lists.
            val res_cert_type_id = JSONArray(data?.getStringExtra("cert_arr_org_type_id"))
            val res_cert_type = JSONArray(data?.getStringExtra("cert_arr_org_type"))

            // id and comma
            for(i in 0..res_cert_type_id.length() - 1) {
                cert_arr_org_type_id.add(cert_arr_org_type_id.size, res_cert_type_id.getString(i))
            }
            for(i in 0..res_cert_type.length() - 1) {
                if (i == 0) string = res_cert_type.getString(i) else string = "$string、 ${res_cert_type.getString(i)}"
                cert_arr_org_type.add(cert_arr_org_type.size, res_cert_type.getString(i))
            }

            findViewById<TextView>(R.id.cert_type).text = string
            findViewById<TextView>(R.id.cert_type).setTextColor(resources.getColor(R.color.m_charcoal_grey))
        }
    }

    /**
     * Returns one lazily created ImageOption, so every crop request shares the same options.
     */
    override fun getImageOption(): ImageOption {
        return iOption
    }

    /**
     * Receives the path of the cropped image and uploads it with no view attached for progress
     * tracking; uploadSuccess handles the response.
     */
    override fun saveImg(filePath: String) {
        upload(filePath, null)
    }

    /**
     * Responses with a non-success code only show the server message, and the list stays
     * unchanged.
     */
    override fun uploadSuccess(resp: JSONObject) {
        if (resp.getInt("code") == REQUEST_SUCCESS) {
            val data = resp.getJSONObject("data")
            Log.d("ggg", data.toString())
            // Inserting at size - 1 keeps the placeholder last. Starting from [placeholder], the
            // first upload lands at index 0, which is the image isValid checks and both submits
            // send.
            images.add(images.size - 1, mapOf("id" to data.getString("file_id"), "url" to data.getString("file_path")))
            gAdapter.notifyDataSetChanged()
        } else {
            toast(resp.getString("msg") ?: "未知错误")
        }
    }

    override fun getFileType(): String {
        return "file"
    }

    override fun getOwnerContext(): Context {
        return this
    }

    override fun onProgressPercent(p: Float) {
    }

    override fun uploadError(resp: JSONObject) {
    }

    override fun getAPI(): YfApi {
        // Throws if the inherited api is null, whereas the request calls elsewhere skip silently
        // through ?.
        return api!!
    }

    override fun getApiREST(): SomethingWithRestApi.ApiREST {
        // Uploads are POSTed to the file resource, with the current token appended as a query
        // parameter.
        return SomethingWithRestApi.ApiREST(POST,
                "${RESTResource.FILE}?token=${CustomConfig.getInstance().token}")
    }

    /**
     * These three overrides explicitly choose the SomethingUploadable implementations over any
     * inherited from the base activity.
     */
    override fun isUploading(viewWithUploadObject: View): Boolean =
            super<SomethingUploadable>.isUploading(viewWithUploadObject)

    override fun upload(filePath: String, viewWithUploadObject: View?, deleteFileAfterUpload: Boolean) {
        super<SomethingUploadable>.upload(filePath, viewWithUploadObject, deleteFileAfterUpload)
    }

    override fun cancelUpload(viewWithUploadObject: View) {
        super<SomethingUploadable>.cancelUpload(viewWithUploadObject)
    }

    /**
     * Checks fields top to bottom and stops at the first empty one, showing only that field's
     * message.
     */
    private fun isValid(): Boolean {
        if (findViewById<EditText>(R.id.cert_name).text.isEmpty()) {
            toast("请输入组织全称")
            return false
        } else if (findViewById<EditText>(R.id.cert_nickname).text.isEmpty()) {
            toast("请输入组织简称")
            return false
        } else if (findViewById<EditText>(R.id.cert_leader_name).text.isEmpty()) {
            toast("请输入负责人姓名")
            return false
        } else if (findViewById<EditText>(R.id.cert_address).text.isEmpty()) {
            toast("请输入机构注册地址")
            return false
        } else if (findViewById<EditText>(R.id.cert_business_scope).text.isEmpty()) {
            toast("请输入经营范围")
            return false
        } else if (findViewById<TextView>(R.id.cert_establish_time).text.isEmpty()) {
            toast("请输入机构成立时间")
            return false
        } else if (findViewById<TextView>(R.id.cert_scale).text.isEmpty()) {
            toast("请选择机构规模")
            return false
        } else if (findViewById<EditText>(R.id.cert_description).text.isEmpty()) {
            toast("请输入机构简介")
            return false
        } else if (images[0].getValue("id") == "0"){
            toast("请上传机构经营许可证")
            return false
        }

        return true
    }

    /**
     * Certification mode: the server checks the data first, and only on success does the second
     * step open. Loading starts only after local validation passes, and each callback ends it.
     */
    internal fun checkForCertification() {
        if(!isValid()) return
        loadStart()

        api?.doRESTRequest(
                POST,
                RESTResource.USER,
                action = "checkForCertification",
                payload = JSONObject(mapOf(
                        "cert_name" to findViewById<EditText>(R.id.cert_name).text.toString(),
                        "cert_nickname" to findViewById<EditText>(R.id.cert_nickname).text.toString(),
                        "cert_leader_name" to findViewById<EditText>(R.id.cert_leader_name).text.toString(),
                        "cert_ad_code" to cert_ad_code,
                        "cert_address" to findViewById<EditText>(R.id.cert_address).text.toString(),
                        "cert_business_scope" to findViewById<EditText>(R.id.cert_business_scope).text.toString(),
                        "cert_establish_time" to findViewById<TextView>(R.id.cert_establish_time).text.toString(),
                        "cert_scale" to cert_scale_id,
                        "cert_description" to findViewById<EditText>(R.id.cert_description).text.toString(),
                        "cert_img_id" to images[0].getValue("id"),
                        "cert_arr_org_type_id" to (cert_arr_org_type_id.toString())
                )),
                callback = object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            // The same values are passed on as extras; the view values are read
                            // again when the response arrives.
                            startActivity(intentFor<ActivityCertificationSecondStep>(
                                    "cert_name" to findViewById<EditText>(R.id.cert_name).text.toString(),
                                    "cert_nickname" to findViewById<EditText>(R.id.cert_nickname).text.toString(),
                                    "cert_leader_name" to findViewById<EditText>(R.id.cert_leader_name).text.toString(),
                                    "cert_ad_code" to cert_ad_code,
                                    "cert_address" to findViewById<EditText>(R.id.cert_address).text.toString(),
                                    "cert_business_scope" to findViewById<EditText>(R.id.cert_business_scope).text.toString(),
                                    "cert_establish_time" to findViewById<TextView>(R.id.cert_establish_time).text.toString(),
                                    "cert_scale" to cert_scale_id,
                                    "cert_description" to findViewById<EditText>(R.id.cert_description).text.toString(),
                                    "cert_img_id" to images[0].getValue("id"),
                                    "cert_arr_org_type_id" to (cert_arr_org_type_id.toString())
                            ))
                        } else {
                            toast(resp.getString("msg") ?: "未知错误")
                        }
                    }

                    override fun onError(resp: JSONObject) {
                        toast(resp.getString("msg") ?: "未知错误")
                        loadEnd()
                    }
                }
        )

    }

    /**
     * Detail mode: sends the same payload under the submitCertification action and opens the
     * waiting screen on success.
     */
    internal fun submitCertification() {
        if(!isValid()) return
        loadStart()
        
        api?.doRESTRequest(
                POST,
                RESTResource.USER,
                action = "submitCertification",
                payload = JSONObject(mapOf(
                        "cert_name" to findViewById<EditText>(R.id.cert_name).text.toString(),
                        "cert_nickname" to findViewById<EditText>(R.id.cert_nickname).text.toString(),
                        "cert_leader_name" to findViewById<EditText>(R.id.cert_leader_name).text.toString(),
                        "cert_ad_code" to cert_ad_code,
                        "cert_address" to findViewById<EditText>(R.id.cert_address).text.toString(),
                        "cert_business_scope" to findViewById<EditText>(R.id.cert_business_scope).text.toString(),
                        "cert_establish_time" to findViewById<TextView>(R.id.cert_establish_time).text.toString(),
                        "cert_scale" to cert_scale_id,
                        "cert_description" to findViewById<EditText>(R.id.cert_description).text.toString(),
                        "cert_img_id" to images[0].getValue("id"),
                        "cert_arr_org_type_id" to (cert_arr_org_type_id.toString())
                )),
                callback = object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            startActivity<ActivityCertificationLoading>()
                        } else {
                            toast(resp.getString("msg") ?: "未知错误")
                        }
                    }

                    override fun onError(resp: JSONObject) {
                        toast(resp.getString("msg") ?: "未知错误")
                        loadEnd()
                    }
                }
        )
    }

    /**
     * Click listener that finishes the activity it was built with, whichever view was clicked.
     */
    internal class BackClickListener(private val step: ActivityCertificationFirstStep): View.OnClickListener {
        override fun onClick(view: View?) {
            step.finish()
        }
    }
}
