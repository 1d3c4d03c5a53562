/*
 * Collects an organization's contact details, district, work realms, invoice and info-visibility
 * flags, a logo and a cover image, then posts them to the user REST resource. The "type" intent
 * extra picks the mode: "certification" merges first-step values from intent extras and calls
 * userInfoInit, then opens the third step; "detail" prefills from the current user and calls
 * submitUserInfo. Images come back through the SomethingUploadable callbacks into images or
 * images2, depending on imageType, and two SimpleAdapters render each list as a grid whose last
 * tile starts a new capture. Realms round-trip through ActivityCertificationChoiceRealm as array
 * strings and are kept in two parallel lists.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.SimpleAdapter
import android.widget.Toast

import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBaseWithImageCrop
import com.braderel.douyaorg.base.SomethingUploadable
import com.braderel.douyaorg.base.SomethingWithRestApi
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import kotlinx.android.synthetic.main.activity_certification_second_step.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.selector
import org.jetbrains.anko.textColor
import org.json.JSONArray
import org.json.JSONObject

class ActivityCertificationSecondStep: ActivityBaseWithImageCrop(), SomethingUploadable {

    /**
     * Request code that onActivityResult matches to recognise the realm chooser's result.
     */
    private val reqCodeChoice = 100
    /**
     * Overwritten in initUI from the intent, so this value only matters before onCreate runs.
     */
    private var type: String? = "certification"

    //这里先默认一个行政区划代码，后面根据用户选择进行变化。
    var ad_code: String = "440605"

    /**
     * Realm ids and names kept index-aligned; formatRealm appends to them, while onActivityResult
     * replaces them with fresh lists.
     */
    private var arr_org_realm_id: MutableList<String> = mutableListOf()
    /**
     * The ids list is sent via toString(), so ids "3" and "7" go out as "[3, 7]".
     */
    private var arr_org_realm_name: MutableList<String> = mutableListOf()
    /**
     * Holds "1" when the first selector option was picked, else "0", and is sent to the server
     * as-is.
     */
    var is_invoice_offer: String = "0"
    var is_info_show: String = "0"


    /**
     * Starts with only the add tile (id "0"); uploads are inserted before it, so the add tile
     * stays last and element 0 is the logo once one exists, e.g. [add] becomes [img, add].
     */
    val images: MutableList<Map<String, String>> by lazy {
        mutableListOf(
                mapOf(
                        "id" to "0",
                        "url" to "ic_add_red"
                )
        )
    }

    /**
     * Cover-image counterpart of images, with the same add-tile-last rule; isValid and both
     * payloads read element 0.
     */
    val images2: MutableList<Map<String, String>> by lazy {
        mutableListOf(
                mapOf(
                        "id" to "0",
                        "url" to "ic_add_red"
                )
        )
    }

    /**
     * Set by a tile click just before takeImage: "1" sends the next upload into images, any other
     * value into images2.
     */
    var imageType: String = "1"

    /**
     * Hands the cropped file to upload; the outcome arrives in uploadSuccess or uploadError.
     */
    override fun saveImg(filePath: String){
        upload(filePath, null)
    }

    override fun uploadSuccess(resp: JSONObject){
        // A transport success can still carry a failure code, which is shown as a toast instead of
        // adding a tile.
        if (resp.getInt("code") == REQUEST_SUCCESS) {
            val data = resp.getJSONObject("data")
            if (imageType == "1") {
                // Index size-1 puts the new image just before the add tile, e.g. size 1 inserts at
                // 0.
                images.add(
                    images.size-1,
                    mapOf(
                        "id" to data.getString("img_id"),
                        "url" to data.getString("img_url")
                    )
                )
                gAdapter.notifyDataSetChanged()

            } else {
                images2.add(
                    images2.size-1,
                    mapOf(
                        "id" to data.getString("img_id"),
                        "url" to data.getString("img_url")
                    )
                )
                gAdapter2.notifyDataSetChanged()

            }

        } else {
            Toast.makeText(this, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
        }
    }

    override fun uploadError(resp: JSONObject){
        Toast.makeText(this, resp.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
    }

    override fun getOwnerContext(): Context = this

    /**
     * Built once on first use: a 100 by 100 square crop, not circular.
     */
    private val iOption by lazy {
        ActivityBaseWithImageCrop.ImageOption(
            width = 100,
            height = 100,
            cropCircle = false,
            aspectX = 100,
            aspectY = 100
        )
    }
    override fun getImageOption() = iOption

    override fun getFileType() = "img"

    override fun onProgressPercent(p: Float) {}
    /**
     * The !! throws a NullPointerException if api has not been set when the uploader asks for it.
     */
    override fun getAPI() = api!!
    override fun getApiREST(): SomethingWithRestApi.ApiREST {
        // The token travels as a query parameter on the image endpoint, read from CustomConfig at
        // each call.
        return SomethingWithRestApi.ApiREST(
            POST,
            RESTResource.IMAGE + "?token=" + CustomConfig.instance.token
        )
    }

    /**
     * initUI runs first because detail mode pushes prefilled images and notifies the adapters,
     * creating them lazily; initImageUploader then attaches those same instances to the grids.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certification_second_step)
        initUI()
        initImageUploader()
    }

    /**
     * Called after pickDistrict; the chosen code replaces ad_code for the payload, and the !!
     * throws if the picker reports a null district.
     */
    override fun onDistrictPicked(district: String?, provinceName: String?, cityName: String?, districtName: String?) {
        ad_code = district!!
        text_address_choice.text = "$provinceName $cityName $districtName"
        text_address_choice.textColor = resources.getColor(R.color.m_charcoal_grey)
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        left_back.setOnClickListener { finish() }

        // The listener hides the soft keyboard before opening the picker, seeded with the current
        // ad_code.
        btn_address.setOnClickListener(DistrictClickListener(this))
        btn_choose_realm.setOnClickListener { chooseRealm() }
        btn_is_invoice_offer.setOnClickListener {
            val options = listOf("是", "否")
            // Index 0 is the first option, which maps to "1"; the label shows the chosen text.
            selector(items = options) { _, i ->
                is_invoice_offer = if (i == 0) "1" else "0"
                text_is_invoice_offer.text = options[i]
                text_is_invoice_offer.textColor = resources.getColor(R.color.m_charcoal_grey)
            }
        }
        btn_is_info_show.setOnClickListener {
            val options = listOf("是", "否")
            selector(items = options) { _, i ->
                is_info_show = if (i == 0) "1" else "0"
                text_is_info_show.text = options[i]
                text_is_info_show.textColor = resources.getColor(R.color.m_charcoal_grey)
            }
        }

        // A missing extra falls back to "certification"; any value other than the two handled
        // below skips all mode-specific setup.
        type = intent.getStringExtra("type")
        if (type == null) type = "certification"

        when (type) {
            "certification" -> {
                // The step bar greys out step one and highlights step two.
                bar_title.text = "机构认证"//标题
                icon_first_step.setImageResource(R.mipmap.ic_certification_step1_disable)
                icon_second_step.setImageResource(R.mipmap.ic_certification_step2)
                text_first_step.setTextColor(resources.getColor(R.color.text_tag_disabled))
                text_second_step.setTextColor(resources.getColor(R.color.m_charcoal_grey))

                btn_pre.setOnClickListener { finish() }

                btn_next.setOnClickListener { userInfoInit() }
            }
            "detail" -> {
                // Fills the realm lists and label from the current user before the rest of the
                // prefill.
                formatRealm()
                bar_title.text = "基本资料"//标题
                step_bar.visibility = View.GONE
                scroll_view.setPadding(0, 100, 0, 0)
                btn_container1.visibility = View.GONE
                btn_container2.visibility = View.VISIBLE
                // Every field below is read from the cached current user, not fetched again.
                val userInfo: JSONObject? = CustomConfig.instance.currentUser
                contact_person.setText(userInfo?.getString("contact_person"))
                contact_number.setText(userInfo?.getString("contact_number"))
                // The district label is rebuilt from this code through districtUtil's province,
                // city and district lookups.
                ad_code = userInfo?.getString("ad_code") ?: ""
                text_address_choice.text = districtUtil.getProvinceName(ad_code) + " " + districtUtil.getCityName(ad_code) + " " + districtUtil.getDistrictName(ad_code)
                text_address_choice.textColor = resources.getColor(R.color.m_charcoal_grey)
                text_address.setText(userInfo?.getString("address"))
                website.setText(userInfo?.getString("website"))
                text_is_invoice_offer.text = if (userInfo?.getString("is_invoice_offer") == "1") "是" else "否"
                text_is_invoice_offer.textColor = resources.getColor(R.color.m_charcoal_grey)
                is_invoice_offer = userInfo?.getString("is_invoice_offer") ?: "0"
                text_is_info_show.text = if (userInfo?.getString("is_info_show") == "1") "是" else "否"
                text_is_info_show.textColor = resources.getColor(R.color.m_charcoal_grey)
                is_info_show = userInfo?.getString("is_info_show") ?: "0"
                // An existing logo goes in at index 0, ahead of the add tile, so isValid passes
                // and the old id is resent without re-uploading.
                if (userInfo?.has("avatar_img_id")!! && !userInfo.getString("avatar_img_id").isNullOrEmpty()) {
                    images.add(
                            0,
                            mapOf(
                                    "id" to userInfo.getString("avatar_img_id"),
                                    "url" to userInfo.getString("avatar_img_url")
                            )
                    )
                    gAdapter.notifyDataSetChanged()

                }
                // The existing cover is inserted the same way into images2.
                if (userInfo?.has("cover_img_id")!! && !userInfo.getString("cover_img_id").isNullOrEmpty()) {
                    images2.add(
                            0,
                            mapOf(
                                    "id" to userInfo.getString("cover_img_id"),
                                    "url" to userInfo.getString("cover_img_url")
                            )
                    )
                    gAdapter2.notifyDataSetChanged()

                }
                btn_change.setOnClickListener { submitUserInfo() }
            }
        }
    }

    /**
     * SimpleAdapter passes each row's "url" to the image view and its "id" to the close view; the
     * binders below decide how both are shown and what taps do.
     */
    private fun initImageUploader() {
        gv_images1.setAdapter(gAdapter)
        gv_images2.setAdapter(gAdapter2)
        // Returns true when it bound an ImageView from a String, so SimpleAdapter skips its own
        // binding; otherwise returns false and the default applies.
        gAdapter.setViewBinder { v, data, textRepresentation ->
            if (data is String && (v is ImageView)) {
                if (v.id == R.id.iv_close) {
                    // the add button at the end of the list has no close icon
                    v.visibility = if (data == "0") View.GONE else View.VISIBLE
                    v.setOnClickListener {
                        // Removes every entry with this id, then refreshes the grid; the add tile
                        // is never removed since its close icon is hidden.
                        images.removeAll { it["id"] == data }
                        gAdapter.notifyDataSetChanged()
                    }
                } else {
                    // The add tile's "ic_add_red" is a name, not a loadable url.
                    if (data == "ic_add_red") v.setImageResource(R.mipmap.ic_big_camera) else loadImg(data, v)
                    v.setOnClickListener {
                        // Only the add tile starts a capture: its url matches the last element's,
                        // while tapping an uploaded image does nothing.
                        if (data == images.last()["url"]) {
                            imageType = "1"
                            takeImage()
                        }
                    }
                }
                true
            } else false
        }
        // Same binding for the cover grid, using iv_close2, images2 and imageType "2".
        gAdapter2.setViewBinder { v, data, textRepresentation ->
            if (data is String && (v is ImageView)) {
                if (v.id == R.id.iv_close2) {
                    // the add button at the end of the list has no close icon
                    v.visibility = if (data == "0") View.GONE else View.VISIBLE
                    v.setOnClickListener {
                        images2.removeAll { it["id"] == data }
                        gAdapter2.notifyDataSetChanged()
                    }
                } else {
                    // The add tile's "ic_add_red" is a name, not a loadable url.
                    if (data == "ic_add_red") v.setImageResource(R.mipmap.ic_big_camera) else loadImg(data, v)
                    v.setOnClickListener {
                        if (data == images2.last()["url"]) {
                            imageType = "2"
                            takeImage()
                        }
                    }
                }
                true
            } else false
        }

        // Forces both grids to draw their current lists after the adapters are attached.
        gAdapter.notifyDataSetChanged()
        gAdapter2.notifyDataSetChanged()
    }

    /**
     * Parses the user's realm id and name arrays, appends them to the lists and joins the names
     * with "、 " for the label, e.g. ["A","B"] gives "A、 B"; empty arrays leave the loops unrun and
     * the label "".
     */
    private fun formatRealm() {
        val userInfo = CustomConfig.instance.currentUser
        val arrOrgRealmId = JSONArray(userInfo?.getString("arr_org_realm_id"))
        val arrOrgRealmName = JSONArray(userInfo?.getString("arr_org_realm"))
        var text = ""
        val iMax = arrOrgRealmId.length() - 1
        for (i in 0..iMax) arr_org_realm_id.add(arr_org_realm_id.size, arrOrgRealmId.getString(i))
        val iMax2 = arrOrgRealmName.length() - 1
        for (i in 0..iMax2) {
            text = if (i == 0) arrOrgRealmName.getString(i) else "$text、 ${arrOrgRealmName.getString(i)}"
            arr_org_realm_name.add(arr_org_realm_name.size, arrOrgRealmName.getString(i))
        }
        arr_org_realm.text = text
        arr_org_realm.textColor = resources.getColor(R.color.m_charcoal_grey)
    }

    /**
     * Sends the current selection to the chooser: names as a JSONArray string, ids as the list's
     * toString form.
     */
    fun chooseRealm() {
        var temp = JSONArray()
        for (index in 0 .. (arr_org_realm_name.size - 1)) {
            temp.put(arr_org_realm_name.get(index))
        }
        val intent = intentFor<ActivityCertificationChoiceRealm>(
                Pair("ids", arr_org_realm_id.toString()),
                Pair("names", temp.toString())
        )
        startActivityForResult(intent, reqCodeChoice)
    }

    /**
     * A cancelled chooser or another request code leaves the current realm selection unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == reqCodeChoice && resultCode == RESULT_OK) {
            var text = ""
            // Fresh lists replace the old ones so the result fully overrides the previous
            // selection rather than adding to it.
            arr_org_realm_id = mutableListOf()
            arr_org_realm_name = mutableListOf()
            val idStr = data?.getStringExtra("arr_org_realm_id")
            val realmStr = data?.getStringExtra("arr_org_realm_name")
            val arrOrgRealmId = JSONArray(idStr)
            val arrOrgRealmName = JSONArray(realmStr)
            val iMax = arrOrgRealmId.length() - 1
            // Rebuilds the lists and label with the same joining as formatRealm, e.g. names
            // ["A","B"] give "A、 B".
            for (i in 0..iMax) arr_org_realm_id.add(arr_org_realm_id.size, arrOrgRealmId.getString(i))
            val iMax2 = arrOrgRealmName.length() - 1
            for (i in 0..iMax2) {
                text = if (i == 0) arrOrgRealmName.getString(i) else "$text、 ${arrOrgRealmName.getString(i)}"
                arr_org_realm_name.add(arr_org_realm_name.size, arrOrgRealmName.getString(i))
            }
            arr_org_realm.text = text
            arr_org_realm.textColor = resources.getColor(R.color.m_charcoal_grey)
        }
    }

    /**
     * Checks run in order and stop at the first gap, showing one toast for that field only.
     */
    private fun isValid(): Boolean {
        if (contact_person.text.length == 0) {
            Toast.makeText(this, "请输入机构联系人", Toast.LENGTH_SHORT).show()
            return false
        } else if (contact_number.text.length == 0) {
            Toast.makeText(this, "请输入联系人电话", Toast.LENGTH_SHORT).show()
            return false
        } else if (text_address_choice.text.length == 0) {
            Toast.makeText(this, "请选择机构所在地", Toast.LENGTH_SHORT).show()
            return false
        } else if (arr_org_realm.text.length == 0) {
            Toast.makeText(this, "请选择工作领域", Toast.LENGTH_SHORT).show()
            return false
        } else if (text_is_invoice_offer.text.length == 0) {
            Toast.makeText(this, "请选择是否提供慈善发票", Toast.LENGTH_SHORT).show()
            return false
        } else if (text_is_info_show.text.length == 0) {
            Toast.makeText(this, "请选择信息是否公开", Toast.LENGTH_SHORT).show()
            return false
        } else if (images[0].getValue("id") == "0") {
            Toast.makeText(this, "请上传机构logo", Toast.LENGTH_SHORT).show()
            return false
        } else if (images2[0].getValue("id") == "0") {
            Toast.makeText(this, "请上传机构背景", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Certification mode merges the first step's values, read from this activity's intent extras,
     * with this screen's fields into one request.
     */
    fun userInfoInit() {
        if (!isValid()) return
        // loadStart is paired with loadEnd in both callbacks, so the loading state clears on error
        // and on success.
        loadStart()
        api?.doRESTRequest(
                POST,
                RESTResource.USER,
                action = "userInfoInit",
                payload = JSONObject(
                        mapOf(
                                "cert_name" to intent.getStringExtra("cert_name"),
                                "cert_nickname" to intent.getStringExtra("cert_nickname"),
                                "cert_leader_name" to intent.getStringExtra("cert_leader_name"),
                                "cert_ad_code" to intent.getStringExtra("cert_ad_code"),
                                "cert_address" to intent.getStringExtra("cert_address"),
                                "cert_business_scope" to intent.getStringExtra("cert_business_scope"),
                                "cert_establish_time" to intent.getStringExtra("cert_establish_time"),
                                "cert_scale" to intent.getStringExtra("cert_scale"),
                                "cert_description" to intent.getStringExtra("cert_description"),
                                "cert_img_id" to intent.getStringExtra("cert_img_id"),
                                "cert_arr_org_type_id" to intent.getStringExtra("cert_arr_org_type_id"),
                                "avatar_img_id" to images[0].getValue("id"),
                                "cover_img_id" to images2[0].getValue("id"),
                                "contact_person" to contact_person.text.toString(),
                                "contact_number" to contact_number.text.toString(),
                                "website" to website.text.toString(),
                                "ad_code" to ad_code,
                                "address" to text_address.text.toString(),
                                "arr_org_realm_id" to arr_org_realm_id.toString(),
                                "is_invoice_offer" to is_invoice_offer,
                                "is_info_show" to is_info_show
                        )
                ),
                callback = object : ApiCallback<JSONObject>() {
                    override fun onError(data: JSONObject) {
                        Toast.makeText(this@ActivityCertificationSecondStep, data.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
                        loadEnd()
                    }

                    override fun onSuccess(data: JSONObject) {
                        loadEnd()
                        if (data.getInt("code") == REQUEST_SUCCESS) {
                            // Opens the third step without finishing this activity, so back
                            // navigation returns here.
                            startActivity(intentFor<ActivityCertificationThirdStep>())
                        } else {
                            Toast.makeText(this@ActivityCertificationSecondStep, data.getString("msg") ?: "未知错误", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
        )
    }

    // 提交用户信息
    fun submitUserInfo() {
        // Detail mode resends only this screen's fields; the response goes to
        // SubmitUserInfoCallback.
        if (!isValid()) return
        loadStart()
        api?.doRESTRequest(
            POST,
            RESTResource.USER,
            action = "submitUserInfo",
            payload = JSONObject(
                mapOf(
                    "avatar_img_id" to images[0].getValue("id"),
                    "cover_img_id" to images2[0].getValue("id"),
                    "contact_person" to contact_person.text.toString(),
                    "contact_number" to contact_number.text.toString(),
                    "website" to website.text.toString(),
                    "ad_code" to ad_code,
                    "address" to text_address.text.toString(),
                    "arr_org_realm_id" to arr_org_realm_id.toString(),
                    "is_invoice_offer" to is_invoice_offer,
                    "is_info_show" to is_info_show
                )
            ),
            callback = SubmitUserInfoCallback(this)
        )
    }

    /**
     * Holds the same images list instance, so changes to images show once notifyDataSetChanged is
     * called.
     */
    val gAdapter by lazy {
        GAdapter(
            this,
            images,
            R.layout.layout_item_upload_image,
            mutableListOf("url", "id"),
            mutableListOf(
                R.id.iv_image,
                R.id.iv_close
            )
        )
    }
    /**
     * Bound to images2 with the second item layout and its own view ids.
     */
    val gAdapter2 by lazy {
        GAdapter(
                this,
                images2,
                R.layout.layout_item_upload_image2,
                mutableListOf("url", "id"),
                mutableListOf(
                        R.id.iv_image2,
                        R.id.iv_close2
                )
        )
    }

    /**
     * Passes the rows straight to SimpleAdapter, mapping the from keys to the to view ids in
     * order.
     */
    class GAdapter(
        val activity: ActivityCertificationSecondStep,
        val data: List<Map<String, String>>,
        layoutResource: Int,
        from_tag: MutableList<String>,
        to_rsId: MutableList<Int>
    ) : SimpleAdapter(
        activity,
        data,
        layoutResource,
        from_tag.toTypedArray(),
        to_rsId.toIntArray()
    ) {
        /**
         * Reached only when the view binder returns false; routes String image values through
         * loadImg instead of SimpleAdapter's own parsing.
         */
        override fun setViewImage(v: ImageView, value: String) {
            activity.loadImg(value, v)
        }
    }

    /**
     * Click listener that runs the activity's submitUserInfo, including its validation, through
     * the stored activity reference.
     */
    class SubmitClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.submitUserInfo()
        }
    }

    /**
     * Hides the keyboard using the focused view's window token, which may be null, before opening
     * the district picker.
     */
    internal class DistrictClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener {
        override fun onClick(v: View) {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(activity.currentFocus?.windowToken,
                            InputMethodManager.HIDE_NOT_ALWAYS)
            activity.pickDistrict(activity.ad_code)
        }
    }
}
