/*
 * Lets the user create a new event, or edit an existing one, and sends it to the event REST
 * resource. Child screens return the type, flow steps and location through onActivityResult, and
 * those values are kept in fields here. Text inputs are read straight from the views when the user
 * submits. If the launching intent carries event_id, loadEventDetail first fills every field from
 * the server and both buttons call edit; otherwise they call add. Each submit runs isValid, shows
 * the loader, and on success posts EventBus refresh events and finishes. The cover image goes
 * through the base crop flow: saveImg uploads the file, and uploadSuccess stores the img_id that
 * the payloads send.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBaseWithImageCrop
import com.braderel.douyaorg.base.SomethingUploadable
import com.braderel.douyaorg.base.SomethingWithRestApi
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshEventList
import com.braderel.douyaorg.utils.EventMessage.EventRefreshWebView
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.YfApi
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import java.text.SimpleDateFormat
import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

class ActivityReleaseEvent : ActivityBaseWithImageCrop(), SomethingUploadable{
    /**
     * Id of the uploaded cover image. It stays null until uploadSuccess or loadEventDetail sets
     * it, and isValid blocks any submit while it is null.
     */
    var imgId: String? = null
    /**
     * These three request codes tell onActivityResult which child screen is returning, so they
     * must differ from each other.
     */
    val reqCodeType = 101
    val reqCodeFlow = 102
    val reqCodeDistrict = 103
    /**
     * Taken from the launching intent, or later from the loaded detail, and sent unchanged in both
     * payloads. It is an empty string when neither source gives a value.
     */
    var rewardPerformId = ""
    /**
     * These flags are set only by the picker callbacks or by loadEventDetail, and isValid reads
     * them because the button text alone does not show whether a time was picked.
     */
    private var hasStartTime = false
    private var hasEndTime = false
    /**
     * Date part of the chosen start time, stored without zero padding (month 3 and day 7 become
     * "3" and "7"). The end picker gives only hour and minute, so both payloads join these parts
     * with the end button text to build the full end timestamp.
     */
    private var chooseYear = ""
    private var chooseMonth = ""
    private var chooseDay = ""
    /**
     * Result from the type screen. It must contain "id" to pass isValid, and its "name" is shown
     * in tx_event_type.
     */
    var eventType = JSONObject()
    /**
     * Flow steps, each an object with "date", "time" and "content" keys. loadEventFlow renders
     * them and eventFlowToString converts them for the server.
     */
    var eventFlows = JSONArray()
    /**
     * The district and coordinates come from ActivitySelectLocation or from the loaded detail, and
     * isValid requires all three to be non-empty.
     */
    private var eventDistrict = ""
    private var eventLatitude = ""
    private var eventLongitude = ""
    /**
     * Created lazily, so the same option object is returned by every getImageOption call.
     */
    private val iOption by lazy { ActivityBaseWithImageCrop.ImageOption() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_event)
        initUI()
    }

    /**
     * Wires every control on the screen. Results from child screens come back to onActivityResult
     * under the request codes declared above.
     */
    private fun initUI(){
        SlideBack.create()
            .attachToActivity(this)
        findViewById<ImageView>(R.id.left_back)
            .setOnClickListener { finish() }
        findViewById<TextView>(R.id.bar_title).run{
            text = "自助发布"
        }
        reloadCurrentUser(false)
        // A missing extra becomes an empty string, so the payload always carries the
        // reward_perform_id key.
        rewardPerformId = intent.getStringExtra("reward_perform_id")?:""
        // The presence of event_id switches the screen to edit mode: the save button is relabelled
        // and the stored event is fetched asynchronously.
        if(intent.hasExtra("event_id")){
            findViewById<Button>(R.id.btn_save).run{
                text = "修改活动"
            }
            loadEventDetail()
        }

        findViewById<LinearLayout>(R.id.btn_pick_photo).setOnClickListener { pickImage() }

        findViewById<TextView>(R.id.btn_add_event_flow).setOnClickListener {
            val intent = Intent(this, ActivityReleaseEventFlow::class.java)
            startActivityForResult(intent, reqCodeFlow)
        }

        // One keyboard manager serves both time buttons; each hides the soft keyboard before
        // opening its picker.
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        findViewById<TextView>(R.id.btn_event_start_time).setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
            pickTime("start")
        }

        findViewById<TextView>(R.id.btn_event_end_time).setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
            pickTime("end") }

        findViewById<RelativeLayout>(R.id.btn_pick_address).setOnClickListener {
            val intent = Intent(this, ActivitySelectLocation::class.java)
            startActivityForResult(intent, reqCodeDistrict)
        }

        findViewById<RelativeLayout>(R.id.btn_choose_type).setOnClickListener {
            val intent = Intent(this, ActivityReleaseEventType::class.java)
            intent.putExtra("reqType", "choose")
            // optString returns an empty string when no type has been chosen yet, so the type
            // screen then receives an empty id.
            intent.putExtra("eventType_id", this.eventType.optString("id"))
            startActivityForResult(intent, reqCodeType)
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            // With an event_id, save edits the event and submit edits and releases it.
            if(intent.hasExtra("event_id")){
                edit(false)
            }else{
                add(false)
            }
        }

        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            if(intent.hasExtra("event_id")){
                edit(true)
            }else{
                add(true)
            }
        }

        findViewById<TextView>(R.id.tx_company).run{
            // The certified name comes from the current user's data; if currentUser is null the
            // label gets null text.
            text = currentUser?.getString("cert_name")
        }

        // For a new event the list is empty here; in edit mode it is drawn again once the detail
        // arrives.
        loadEventFlow()
    }

    /**
     * A "start" type picks year through minute, and an "end" type picks only hour and minute; any
     * other string does nothing. Both pickers start at the current moment and set it as the lower
     * range limit.
     */
    internal fun pickTime(type: String){
        val currentDate = Calendar.getInstance()
        when(type){
            "start" -> {
                /**时间选择器 **/
                TimePickerBuilder(this,
                    OnTimeSelectListener { date, v ->
                        chooseYear = (date.getYear() + 1900).toString()
                        // Date.getYear counts from 1900 and getMonth starts at 0, hence the +1900
                        // and +1 adjustments before the parts are stored.
                        chooseMonth = (date.getMonth() + 1).toString()
                        chooseDay = date.getDate().toString()
                        // The unpadded parts are parsed and then formatted again to get a
                        // zero-padded "yyyy-MM-dd HH:mm" string. For example, 9 hours and 5
                        // minutes is written as "9:5", parsed, and shown as "09:05".
                        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm") //设置时间输出格式
                        val nowDate = formatter.parse("${date.getYear() + 1900}-${date.getMonth() + 1}-" +
                            "${date.getDate()} ${date.getHours()}:${date.getMinutes()}")

                        findViewById<TextView>(R.id.btn_event_start_time).run{
                            text = formatter.format(nowDate)
                        }
                        findViewById<TextView>(R.id.btn_event_start_time).run{
                            setTextColor(getResources().getColor(R.color.m_charcoal_grey))
                        }
                        // Marks the start time as chosen for isValid.
                        hasStartTime = true

                    }) //选中事件回调
                    .setType(booleanArrayOf(true, true, true, true, true, false))
                    .setDate(currentDate)//设置选中时间
                    .setRangDate(currentDate, null) // 起始终止年月日设定
                    .isCyclic(true)//是否循环
                    .setLabel("年", "月", "日", "时", "分", "秒")//设置对于选中单位
                    .setTitleText("活动开始时间")
                    .setSubmitColor(getResources().getColor(R.color.m_pink))
                    .setCancelColor(getResources().getColor(R.color.m_pink))
                    .build()
                    .show()
            }
            "end" ->{
                // The setType flags enable only the hour and minute columns, so the end time
                // carries no date of its own and is later combined with the start date.
                TimePickerBuilder(this,
                    OnTimeSelectListener { date, v ->

                        findViewById<TextView>(R.id.btn_event_end_time).run{
                            // Only "HH:mm" is kept, zero-padded by %02d; for example, 7 hours and
                            // 30 minutes gives "07:30".
                            text = "${String.format("%02d",date.hours)}:${String.format("%02d",date.minutes)}"
                        }
                        findViewById<TextView>(R.id.btn_event_end_time).run{
                            setTextColor(getResources().getColor(R.color.m_charcoal_grey))
                        }
                        hasEndTime = true
                    })
                    .setType(booleanArrayOf(false, false, false, true, true, false))
                    .setDate(currentDate)//设置选中时间
                    .setRangDate(currentDate, null) // 起始终止年月日设定
                    .isCyclic(true)//是否循环
                    .setLabel("年", "月", "日", "时", "分", "秒")
                    .setTitleText("活动结束时间")
                    .setSubmitColor(getResources().getColor(R.color.m_pink))
                    .setCancelColor(getResources().getColor(R.color.m_pink))
                    .build()
                    .show()
            }
        }
    }


    /**
     * Clears the container and inflates one row per flow step. It is called again after every add,
     * edit or delete, so each row's listeners capture its current index.
     */
    internal fun loadEventFlow(){
        findViewById<LinearLayout>(R.id.ll_event_flow).removeAllViews()
        // When eventFlows is empty, the range 0..-1 is empty and no rows are added.
        for(n in 0..eventFlows.length()-1){
            val subView = LayoutInflater.from(this).inflate(R.layout.layout_event_flow_item, null)
            subView.findViewById<TextView>(R.id.tx_date).run{
                text = eventFlows.getJSONObject(n).getString("date")
            }
            subView.findViewById<TextView>(R.id.tx_time).run{
                text = eventFlows.getJSONObject(n).getString("time")
            }
            subView.findViewById<TextView>(R.id.tx_content).run{
                text = eventFlows.getJSONObject(n).getString("content")
            }

            // The last row hides its connecting line, since no step follows it.
            if(n == eventFlows.length()-1){
                subView.findViewById<TextView>(R.id.left_line).run{
                    visibility = View.GONE
                }
            }

            // Opens the flow screen in edit mode with this row's index and JSON. onActivityResult
            // uses the returned index to replace this step in place.
            subView.findViewById<ImageView>(R.id.btn_change_flow).setOnClickListener {
                val intent = Intent(this, ActivityReleaseEventFlow::class.java)
                intent.putExtra("reqType", "edit")
                intent.putExtra("index", n)
                // Before a start time is picked, the date parts are empty and this extra is just
                // "--".
                intent.putExtra("startDate", "${chooseYear}-${chooseMonth}-${chooseDay}")
                intent.putExtra("flowObject", eventFlows.getJSONObject(n).toString())
                startActivityForResult(intent, reqCodeFlow)
            }
            // Removes step n and rebuilds the list, which renumbers the remaining rows' listeners.
            subView.findViewById<ImageView>(R.id.btn_delete_flow).setOnClickListener {
                eventFlows.remove(n)
                loadEventFlow()
            }
            findViewById<LinearLayout>(R.id.ll_event_flow).addView(subView)
        }
    }


    /**
     * Turns the internal date/time/content objects into the server's datetime/text shape; for
     * example, date D with time "10:00" becomes datetime "D 10:00". loadEventDetail splits
     * datetime back apart at the space.
     */
    private fun eventFlowToString(): JSONArray{
        val result = JSONArray()
        for(n in 0..eventFlows.length()-1){
            val item = JSONObject().apply{
                put("datetime","${eventFlows.getJSONObject(n).getString("date")} ${eventFlows.getJSONObject(n).getString("time")}")
                put("text", eventFlows.getJSONObject(n).getString("content"))
            }
            result.put(item)
        }
        return result
    }


    /**
     * Checks each required input in the order below and stops at the first failure, showing one
     * toast and returning false. Text fields are compared only with the empty string, so
     * whitespace-only input passes.
     */
    private fun isValid(): Boolean{
        if(findViewById<EditText>(R.id.ed_event_name).text.toString() == ""){
            Toast.makeText(this,"请输入活动标题",Toast.LENGTH_SHORT).show()
            return false
        }

        // The head count is checked only for presence here and is not parsed as a number.
        if(findViewById<EditText>(R.id.ed_event_qty).text.toString() == ""){
            Toast.makeText(this,"请输入招募人数",Toast.LENGTH_SHORT).show()
            return false
        }

        if(!hasStartTime){
            Toast.makeText(this,"请选择活动开始时间",Toast.LENGTH_SHORT).show()
            return false
        }

        if(!hasEndTime){
            Toast.makeText(this,"请选择活动结束时间",Toast.LENGTH_SHORT).show()
            return false
        }

        if(!eventType.has("id")){
            Toast.makeText(this,"请选择活动类型",Toast.LENGTH_SHORT).show()
            return false
        }

        if(eventDistrict == "" || eventLatitude == "" || eventLongitude == ""){
            Toast.makeText(this,"请选择活动地址",Toast.LENGTH_SHORT).show()
            return false
        }

        if(eventFlows.length() == 0){
            Toast.makeText(this,"活动流程不能为空",Toast.LENGTH_SHORT).show()
            return false
        }

        if(findViewById<EditText>(R.id.ed_detail_desc).text.toString() == ""){
            Toast.makeText(this,"请输入活动详情",Toast.LENGTH_SHORT).show()
            return false
        }

        if(imgId == null){
            Toast.makeText(this,"请上传活动封面",Toast.LENGTH_SHORT).show()
            return false
        }

        return true

    }

    /**
     * isRelease chooses the REST action: "addAndRelease" when true, "add" (a draft) when false.
     * Nothing is sent if validation fails.
     */
    internal fun add(isRelease: Boolean){
        if(!isValid()) return

        loadStart()
        // event_start_time is the start button's text, already in "yyyy-MM-dd HH:mm" form.
        // event_end_time joins the start date parts with the end "HH:mm". The coordinate string
        // puts longitude before latitude.
        api?.doRESTRequest(POST, RESTResource.EVENT,null,
            if(isRelease) "addAndRelease" else "add",null,
        JSONObject(mapOf(
            "img_id" to imgId,
            "event_name" to findViewById<EditText>(R.id.ed_event_name).text.toString(),
            "event_qty" to findViewById<EditText>(R.id.ed_event_qty).text.toString(),
            "event_start_time" to findViewById<TextView>(R.id.btn_event_start_time).text,
            "event_end_time" to "${chooseYear}-${chooseMonth}-${chooseDay} ${findViewById<TextView>(R.id.btn_event_end_time).text}",
            "coordinate" to "${eventLongitude},${eventLatitude}",
            "address" to eventDistrict,
            "event_type_id" to eventType.getString("id"),
            "co_companys" to findViewById<EditText>(R.id.ed_co_companys).text.toString(),
            "event_flow" to eventFlowToString(),
            "detail_desc" to findViewById<EditText>(R.id.ed_detail_desc).text.toString(),
            "reward_perform_id" to rewardPerformId
        )),null,object: ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                loadEnd()
                Log.d("ggg", resp.toString())
                // Only a response code equal to REQUEST_SUCCESS counts as success; any other code
                // shows the server's msg.
                if(resp.getInt("code") == REQUEST_SUCCESS){
                    if(isRelease){
                        Toast.makeText(this@ActivityReleaseEvent,"创建并发布成功",Toast.LENGTH_SHORT).show()
                    }else{
                        Toast.makeText(this@ActivityReleaseEvent,"活动已存草稿",Toast.LENGTH_SHORT).show()
                    }

                    // Asks list screens to reload before this screen closes.
                    EventBus.getDefault().post(EventRefreshEventList())
                    finish()

                }else{
                    Toast.makeText(this@ActivityReleaseEvent, (resp.getString("msg") ?: "未知错误"), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(resp: JSONObject) {
                Toast.makeText(this@ActivityReleaseEvent, (resp.getString("msg") ?: "未知错误"), Toast.LENGTH_SHORT).show()
                loadEnd()
            }
        })
    }

    /**
     * Fetches the event named by the event_id extra and restores every field and flag from it.
     * After this, isValid can pass without the user picking anything again.
     */
    private fun loadEventDetail(){
        loadStart()
        api?.doRESTRequest(
            POST, RESTResource.EVENT, null,
            "getDetail", null,
            JSONObject(mapOf("event_id" to intent.getStringExtra("event_id"))),
            null, object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    Log.d("ggg", resp.toString())
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        val data = resp.getJSONObject("data")
                        // Keeping the stored img_id lets the user submit without uploading a new
                        // cover.
                        imgId = data.getString("img_id")
                        findViewById<ImageView>(R.id.icon_camera).run {
                            visibility = View.GONE
                        }
                        findViewById<ImageView>(R.id.event_img).run {
                            visibility = View.VISIBLE
                        }
                        loadImg(data.getString("img_url"), findViewById(R.id.event_img))

                        findViewById<EditText>(R.id.ed_event_name).setText(
                            data.getString(
                                "event_name"
                            )
                        )

                        findViewById<EditText>(R.id.ed_event_qty).setText(
                            data.getString(
                                "event_qty"
                            )
                        )
                        findViewById<TextView>(R.id.btn_event_start_time).run{
                            // Joins date and start time with a space, the same shape the start
                            // picker writes, so the payload's event_start_time keeps one form.
                            text = "${data.getString("event_date")} ${data.getString("event_start_time")}"
                        }
                        findViewById<TextView>(R.id.btn_event_start_time).run{
                            setTextColor(getResources().getColor(R.color.m_charcoal_grey))
                        }
                        hasStartTime = true
                        findViewById<TextView>(R.id.btn_event_end_time).run{
                            // The end time is shown exactly as the server returns it and is later
                            // prefixed with the date parts.
                            text = "${data.getString("event_end_time")}"
                        }
                        findViewById<TextView>(R.id.btn_event_end_time).run{
                            setTextColor(getResources().getColor(R.color.m_charcoal_grey))
                        }
                        hasEndTime = true
                        val eventDate = data.getString("event_date")
                        // Splitting event_date on "-" restores the year, month and day used to
                        // rebuild event_end_time; this expects three parts.
                        chooseYear = eventDate.split("-").get(0)
                        chooseMonth = eventDate.split("-").get(1)
                        chooseDay = eventDate.split("-").get(2)
                        // coordinate_y maps to latitude and coordinate_x to longitude, which
                        // matches the "longitude,latitude" order sent back in the payload.
                        eventLatitude = data.getString("coordinate_y")
                        eventLongitude = data.getString("coordinate_x")
                        eventDistrict = data.getString("address")
                        findViewById<TextView>(R.id.tv_district).run {
                            text = eventDistrict
                        }
                        findViewById<TextView>(R.id.tv_district).run {
                            setTextColor(getResources().getColor(R.color.m_charcoal_grey))
                        }

                        eventType.put("id", data.getString("event_type_id"))
                        eventType.put("name", data.getString("event_type_name"))
                        findViewById<TextView>(R.id.tx_event_type).run {
                            text = eventType.getString("name")
                        }
                        findViewById<TextView>(R.id.tx_event_type).run {
                            setTextColor(getResources().getColor(R.color.m_charcoal_grey))
                        }

                        findViewById<EditText>(R.id.ed_co_companys).setText(
                            data.getString(
                                "co_companys"
                            )
                        )

                        findViewById<EditText>(R.id.ed_detail_desc).setText(
                            data.getString(
                                "detail_desc"
                            )
                        )

                        try{
                            // org.json's getString gives the text "null" for a JSON null and
                            // throws when the key is missing; in both cases the current
                            // rewardPerformId is kept.
                            if(data.getString("reward_perform_id")!="null"){
                                rewardPerformId = data.getString("reward_perform_id")
                            }
                        }catch (e: Exception){
                            Log.d("ggg","reward_perform_id为null")
                        }

                        // Each server datetime is split at the first space into date and time and
                        // appended to eventFlows, the reverse of eventFlowToString.
                        val tempEventFlow = data.getJSONArray("event_flow")
                        for(n in 0..tempEventFlow.length()-1){
                            val thisItem = JSONObject().apply{
                                put("date", tempEventFlow.getJSONObject(n).getString("datetime").split(" ").get(0))
                                put("time", tempEventFlow.getJSONObject(n).getString("datetime").split(" ").get(1))
                                put("content", tempEventFlow.getJSONObject(n).getString("text"))
                            }
                            eventFlows.put(thisItem)
                        }
                        // Redraws the flow list now that eventFlows holds the loaded steps.
                        loadEventFlow()

                    } else {
                        Toast.makeText(
                            this@ActivityReleaseEvent,
                            (resp.getString("msg") ?: "未知错误"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    Toast.makeText(
                        this@ActivityReleaseEvent,
                        (resp.getString("msg") ?: "未知错误"),
                        Toast.LENGTH_SHORT
                    ).show()
                    loadEnd()
                }
            })
    }

    /**
     * Always uses the "edit" action and passes isRelease as a release flag of "1" or "0". The
     * other fields match add, plus event_id.
     */
    internal fun edit(isRelease: Boolean){
        if(!isValid()) return

        loadStart()
        api?.doRESTRequest(POST, RESTResource.EVENT,null,
            "edit",null,
            JSONObject(mapOf(
                "img_id" to imgId,
                "event_id" to intent.getStringExtra("event_id"),
                "event_name" to findViewById<EditText>(R.id.ed_event_name).text.toString(),
                "event_qty" to findViewById<EditText>(R.id.ed_event_qty).text.toString(),
                "event_start_time" to findViewById<TextView>(R.id.btn_event_start_time).text,
                "event_end_time" to "${chooseYear}-${chooseMonth}-${chooseDay} ${findViewById<TextView>(R.id.btn_event_end_time).text}",
                "coordinate" to "${eventLongitude},${eventLatitude}",
                "address" to eventDistrict,
                "event_type_id" to eventType.getString("id"),
                "co_companys" to findViewById<EditText>(R.id.ed_co_companys).text.toString(),
                "event_flow" to eventFlowToString(),
                "detail_desc" to findViewById<EditText>(R.id.ed_detail_desc).text.toString(),
                "reward_perform_id" to rewardPerformId,
                "release" to if(isRelease) "1" else "0"
            )),null,object: ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    Log.d("ggg", resp.toString())
                    if(resp.getInt("code") == REQUEST_SUCCESS){
                        if(isRelease){
                            Toast.makeText(this@ActivityReleaseEvent,"发布成功",Toast.LENGTH_SHORT).show()
                        }else{
                            Toast.makeText(this@ActivityReleaseEvent,"修改成功",Toast.LENGTH_SHORT).show()
                        }

                        // Besides the list refresh, this also posts a web view refresh.
                        EventBus.getDefault().post(EventRefreshEventList())
                        EventBus.getDefault().post(EventRefreshWebView())
                        finish()

                    }else{
                        Toast.makeText(this@ActivityReleaseEvent, (resp.getString("msg") ?: "未知错误"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    Toast.makeText(this@ActivityReleaseEvent, (resp.getString("msg") ?: "未知错误"), Toast.LENGTH_SHORT).show()
                    loadEnd()
                }
            })
    }


    /**
     * Sends only the event_id with the "release" action and, on success, shows a message that the
     * event is awaiting review.
     */
    private fun release(){
        loadStart()
        api?.doRESTRequest(POST, RESTResource.EVENT,null,
            "release",null,
            JSONObject(mapOf(
                "event_id" to intent.getStringExtra("event_id")
            )),null,object: ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    if(resp.getInt("code") == REQUEST_SUCCESS){
                        Toast.makeText(this@ActivityReleaseEvent,"发布成功，请等待审核通过",Toast.LENGTH_SHORT).show()
                        EventBus.getDefault().post(EventRefreshEventList())
                        finish()
                    }else{
                        Toast.makeText(this@ActivityReleaseEvent,resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(this@ActivityReleaseEvent,resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Handles results only when resultCode is RESULT_OK, routed by request code to the type, flow
     * or location state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            requestCode == reqCodeType && resultCode == Activity.RESULT_OK -> {
                // An empty eventType extra means the choice was cleared, so the type is reset and
                // isValid will fail until a new one is chosen.
                if(data?.getStringExtra("eventType") == ""){
                    eventType = JSONObject()
                    findViewById<TextView>(R.id.tx_event_type).run{
                        text = "请选择活动类型"
                        setTextColor(getResources().getColor(R.color.m_bbb))
                    }
                }else{
                    eventType = JSONObject(data?.getStringExtra("eventType"))
                    findViewById<TextView>(R.id.tx_event_type).run{
                        text = if(eventType.has("name")) eventType.getString("name") else ""
                        setTextColor(getResources().getColor(R.color.m_charcoal_grey))
                    }
                }

            }
            requestCode == reqCodeFlow && resultCode == Activity.RESULT_OK -> {
                // An index of -1, the default when none is sent, appends a new step; any other
                // index replaces the step at that position.
                val index = data?.getIntExtra("index", -1)
                val thisFlow = JSONObject(data?.getStringExtra("flowObject"))
                if(index != null && index != -1){
                    eventFlows.put(index, thisFlow)
                }else{
                    eventFlows.put(thisFlow)
                }

                loadEventFlow()
            }
            requestCode == reqCodeDistrict && resultCode == Activity.RESULT_OK -> {
                // Missing extras become empty strings, and the district label is updated only when
                // a district text arrived.
                eventDistrict = data?.getStringExtra("districtText")?: ""
                eventLatitude = data?.getStringExtra("latitude")?: ""
                eventLongitude = data?.getStringExtra("longitude")?: ""
                if(eventDistrict != ""){
                    findViewById<TextView>(R.id.tv_district).run{
                        text = eventDistrict
                    }

                    findViewById<TextView>(R.id.tv_district).run{
                        setTextColor(getResources().getColor(R.color.m_charcoal_grey))
                    }
                }

            }

        }

    }

    override fun getImageOption(): ActivityBaseWithImageCrop.ImageOption = iOption

    /**
     * Receives the cropped image path and starts the upload with no extra argument.
     */
    override fun saveImg(filePath: String) {
        upload(filePath, null)
    }

    /**
     * On success, stores the new img_id for the payload and swaps the camera placeholder for the
     * loaded preview.
     */
    override fun uploadSuccess(resp: JSONObject) {
        if (resp.getInt("code") == REQUEST_SUCCESS) {
            val data = resp.getJSONObject("data")
            imgId = data.getString("img_id")
            findViewById<ImageView>(R.id.icon_camera).run{
                visibility = View.GONE
            }
            findViewById<ImageView>(R.id.event_img).run{
                visibility = View.VISIBLE
            }
            loadImg(data.getString("img_url"), findViewById(R.id.event_img))
        } else {
            Toast.makeText(this, (resp.getString("msg") ?: "未知错误"), Toast.LENGTH_SHORT).show()
        }
    }

    override fun uploadError(resp: JSONObject) {
        Toast.makeText(this, (resp.getString("msg") ?: "未知错误"), Toast.LENGTH_SHORT).show()
    }

    override fun onProgressPercent(percent: Float) {

    }

    override fun getOwnerContext(): Context = this

    /**
     * Throws NullPointerException when api is null, so the upload cannot run without an API.
     */
    override fun getAPI(): YfApi {
        return api ?: throw  NullPointerException()
    }

    override fun getFileType(): String = "img"

    /**
     * Uploads go to the image resource with the saved token added as a query parameter.
     */
    override fun getApiREST(): SomethingWithRestApi.ApiREST {
        return SomethingWithRestApi.ApiREST(POST, RESTResource.IMAGE + "?token=" + CustomConfig.getInstance().token)
    }
}
