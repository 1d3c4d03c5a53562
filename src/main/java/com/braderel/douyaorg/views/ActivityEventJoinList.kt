/*
 * Shows who has enrolled in one event, split into three grids: signed out, signed in and joined.
 * Two intent extras drive the screen. event_status chooses which grids are visible and their
 * headings, and event_id is sent with every request. Tapping a person opens a dialog with their
 * details and admin actions. The buttons shown depend on both the event status and which grid was
 * tapped. Each admin action posts to the EVENT resource and reloads the list on success. The call
 * button keeps the number in a field, so call() can run again after the phone permission is
 * granted.
 */
package com.braderel.douyaorg.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.componentview.CustomDialog
import com.braderel.douyaorg.componentview.NoScrollGridView
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.ImageLoader
import com.braderel.douyaorg.utils.SystemUtil
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.jetbrains.anko.backgroundResource
import org.json.JSONArray
import org.json.JSONObject
import pub.devrel.easypermissions.AfterPermissionGranted

private const val REQUEST_CODE_PERMISSIONS = 200

class ActivityEventJoinList : ActivityBase() {

    /**
     * Alias for the activity, used inside anonymous callbacks where this would refer to the
     * callback object.
     */
    private val me = this
    /**
     * Set once in initUI from the event_status extra (empty if absent), then read again in
     * alertJoiner to decide which admin buttons to show.
     */
    private var eventStatus = ""
    private val perms = arrayOf(
        Manifest.permission.CALL_PHONE
    )
    /**
     * Carries the number from the dialog's call button to call(). It is a field because call() may
     * be invoked again later without arguments, after the permission is granted.
     */
    private var mobile = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_join_list)

        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener { finish() }
        var titleText = findViewById<TextView>(R.id.bar_title)
        titleText.text = "招募者列表"
        eventStatus = intent.getStringExtra("event_status") ?: ""
        Log.d("ggg", eventStatus)
        // Section 1 shows sign_out, section 2 shows sign_in and section 3 shows join, matching
        // handleItems. Each status reveals only the sections it uses, for example IN_RECRUIT shows
        // just the join grid. Any other status leaves all three at their layout visibility.
        when (eventStatus) {
            "DONE_SUCCESS" -> {
                findViewById<LinearLayout>(R.id.ll_list1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_list3).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status1).text = "已签退"
                findViewById<TextView>(R.id.tv_status3).text = "未签到"
            }
            "IN_RECRUIT" -> {
                findViewById<LinearLayout>(R.id.ll_list3).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status3).text = "已报名"
            }
            "TO_REVIEW" -> {
                findViewById<LinearLayout>(R.id.ll_list1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_list2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_list3).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status1).text = "已签退"
                findViewById<TextView>(R.id.tv_status2).text = "未签退"
                findViewById<TextView>(R.id.tv_status3).text = "未签到"
            }
            "IN_SIGN_IN" -> {
                findViewById<LinearLayout>(R.id.ll_list2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_list3).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status2).text = "已签到"
                findViewById<TextView>(R.id.tv_status3).text = "未签到"
            }
            "IN_PERFORM" -> {
                findViewById<LinearLayout>(R.id.ll_list1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_list2).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_list3).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status1).text = "已签退"
                findViewById<TextView>(R.id.tv_status2).text = "已签到"
                findViewById<TextView>(R.id.tv_status3).text = "未签到"
            }
        }

        loadData()
    }

    private fun loadData() {
        loadStart()
        // The arguments are passed by position; the event id comes from the event_id extra. This
        // request runs on open and again after every successful adminOperate.
        api?.doRESTRequest(
            POST,
            RESTResource.EVENT,
            null,
            "getEnrollList",
            null,
            JSONObject(mapOf("event_id" to intent.getStringExtra("event_id"))),
            null,
            object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {

                    Log.d("ggg", resp.toString())
                    loadEnd()
                    // A success callback can still carry a failure code; only the success code
                    // leads to reading data.
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        val data = resp.getJSONObject("data")
                        handleItems(data)
                    } else {
                        Toast.makeText(me, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(me, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * The response data must contain all three arrays sign_out, sign_in and join; getJSONArray
     * throws if any is missing. Each click listener captures its own list and passes the grid
     * number 1, 2 or 3 as joinerStatus.
     */
    private fun handleItems(data: JSONObject) {
        val items1 = handleData(data.getJSONArray("sign_out"))
        val items2 = handleData(data.getJSONArray("sign_in"))
        val items3 = handleData(data.getJSONArray("join"))

        var joinerAdapter1 = JoinerAdapter(this, items1)
        var joinerAdapter2 = JoinerAdapter(this, items2)
        var joinerAdapter3 = JoinerAdapter(this, items3)
        findViewById<TextView>(R.id.tv_count1).text = items1.size.toString()
        findViewById<TextView>(R.id.tv_count2).text = items2.size.toString()
        findViewById<TextView>(R.id.tv_count3).text = items3.size.toString()

        findViewById<NoScrollGridView>(R.id.gv_joiner1).adapter = joinerAdapter1
        findViewById<NoScrollGridView>(R.id.gv_joiner2).adapter = joinerAdapter2
        findViewById<NoScrollGridView>(R.id.gv_joiner3).adapter = joinerAdapter3

        findViewById<NoScrollGridView>(R.id.gv_joiner1).setOnItemClickListener { _, _, i, _ ->
            run {
                alertJoiner(items1[i], "1")
            }
        }
        findViewById<NoScrollGridView>(R.id.gv_joiner2).setOnItemClickListener { _, _, i, _ ->
            run {
                alertJoiner(items2[i], "2")
            }
        }
        findViewById<NoScrollGridView>(R.id.gv_joiner3).setOnItemClickListener { _, _, i, _ ->
            run {
                alertJoiner(items3[i], "3")
            }
        }

        joinerAdapter1.notifyDataSetChanged()
        joinerAdapter2.notifyDataSetChanged()
        joinerAdapter3.notifyDataSetChanged()
    }

    /**
     * For an empty array the range 0..-1 is empty, so an empty list is returned. Every element
     * must be a JSONObject, or the cast throws.
     */
    private fun handleData(data: JSONArray): List<JSONObject> {
        val items = ArrayList<JSONObject>()
        for (i in 0..(data.length() - 1)) {
            items.add(data.get(i) as JSONObject)
        }
        return items
    }

    // type 1 - 签退，2 - 签到， 3 - 报名，
    private fun alertJoiner(item: JSONObject, joinerStatus: String) {
        val dialog = CustomDialog(this, R.layout.layout_alert_joiner)
        val joiner_avatar = dialog.findViewById<ImageView>(R.id.iv_avatar)
        val joiner_nickname = dialog.findViewById<TextView>(R.id.tv_nickname)
        val joiner_identify = dialog.findViewById<TextView>(R.id.tv_identify)
        val joiner_role = dialog.findViewById<TextView>(R.id.tv_role)
        val joiner_totalSpent = dialog.findViewById<TextView>(R.id.tv_totalSpent)
        val opt_btn_1 = dialog.findViewById<Button>(R.id.btn_1)
        val opt_btn_2 = dialog.findViewById<Button>(R.id.btn_2)
        val opt_btn_3 = dialog.findViewById<Button>(R.id.btn_3)

        // Unlike the adapter, the dialog reads keys without has(). A missing avatarUrl, real_name,
        // weixin_nick_name, user_authentication_status, role_type_id or event_spent_time makes
        // getString throw. An empty avatarUrl leaves the layout's default image.
        if (!item.getString("avatarUrl").isNullOrEmpty()) {
            Glide.with(this)
                .load(item.getString("avatarUrl"))
                .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(164)))
                .into(joiner_avatar)
        }
        // Name fallback order: real name, then the WeChat nickname, then a fixed placeholder.
        if (item.getString("real_name") != "") {
            joiner_nickname.text = item.getString("real_name")
        } else if (item.getString("weixin_nick_name") != "") {
            joiner_nickname.text = item.getString("weixin_nick_name")
        } else {
            joiner_nickname.text = "益友"
        }

        if (item.getString("user_authentication_status") == "1") {
            joiner_identify.text = "已认证"
        } else {
            joiner_identify.text = "未认证"
        }
        // Role ids other than 1 and 2 leave the role text as the layout default.
        when (item.getString("role_type_id")) {
            "1" -> joiner_role.text = "志愿者"
            "2" -> joiner_role.text = "管理员"
        }

        joiner_totalSpent.text = item.getString("event_spent_time")

        // Equivalent to IN_PERFORM with the person tapped in grid 1 or grid 2. Grid 1 offers
        // cancelSignOut and grid 2 offers signOut.
        if (eventStatus == "IN_PERFORM" && joinerStatus == "2" || (eventStatus == "IN_PERFORM" && joinerStatus == "1")) {
            opt_btn_1.visibility = View.VISIBLE

            // 1 - 签退，2 - 签到，
            if (eventStatus == "IN_PERFORM" && joinerStatus == "1") {
                opt_btn_1.text = "取消签退"
                opt_btn_1.backgroundResource = R.drawable.active_radius50_green_style
                opt_btn_1.setOnClickListener {
                    dialog.dismiss()
                    adminOperate(item.getString("user_id"), "cancelSignOut")
                }
            } else {
                opt_btn_1.text = "提前结束当前志愿者"
                opt_btn_1.backgroundResource = R.drawable.active_radius50_pink_style
                opt_btn_1.setOnClickListener {
                    dialog.dismiss()
                    adminOperate(item.getString("user_id"), "signOut")
                }
            }
        } else {
            opt_btn_1.visibility = View.GONE
        }

        // Shown for the join grid during IN_RECRUIT, or for any grid during IN_SIGN_IN and
        // IN_PERFORM. Role 1 offers setPartner; any other role offers cancelPartner.
        if (eventStatus == "IN_RECRUIT" && joinerStatus == "3" || (eventStatus == "IN_SIGN_IN" || eventStatus == "IN_PERFORM")) {
            opt_btn_2.visibility = View.VISIBLE

            if (item.getString("role_type_id") == "1") {
                opt_btn_2.text = "设置为活动管理员"
                opt_btn_2.setOnClickListener {
                    dialog.dismiss()
                    adminOperate(item.getString("user_id"), "setPartner")
                }
            } else {
                opt_btn_2.text = "取消为活动管理员"
                opt_btn_2.setOnClickListener {
                    dialog.dismiss()
                    adminOperate(item.getString("user_id"), "cancelPartner")
                }
            }
        } else {
            opt_btn_2.visibility = View.GONE
        }

        // The button is shown whenever the key exists, even if its value is empty. The empty case
        // is only caught on tap, with a toast.
        if (item.has("mobile")) {
            opt_btn_3.visibility = View.VISIBLE
            opt_btn_3.setOnClickListener {
                dialog.dismiss()
                if (!item.getString("mobile").isNullOrEmpty()) {
                    mobile = item.getString("mobile")
                    call()
                } else {
                    Toast.makeText(me, "抱歉，无此志愿者联系方式", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            opt_btn_3.visibility = View.GONE
        }
        dialog.show()
        // Width is three quarters of the screen using integer division first. For example, 1080 /
        // 4 = 270, and 270 * 3 = 810.
        dialog.window?.setLayout(SystemUtil.getScreenWidth(this) / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * action is sent as the REST action name, so it must be one the EVENT resource accepts. The
     * when below only picks the toast, and unknown actions still reload.
     */
    public fun adminOperate(userId: String, action: String) {
        loadStart()
        api?.doRESTRequest(
            POST,
            RESTResource.EVENT,
            null,
            action,
            null,
            JSONObject(mapOf("user_id" to userId, "event_id" to intent.getStringExtra("event_id"))),
            null,
            object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {

                    Log.d("ggg", resp.toString())
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        when (action) {
                            "setPartner" -> {
                                Toast.makeText(me, "设置管理员成功", Toast.LENGTH_SHORT).show()
                            }
                            "cancelPartner" -> {
                                Toast.makeText(me, "取消设置管理员成功", Toast.LENGTH_SHORT).show()
                            }
                            "signOut" -> {
                                Toast.makeText(me, "签退成功", Toast.LENGTH_SHORT).show()
                            }
                            "cancelSignOut" -> {
                                Toast.makeText(me, "取消签退成功", Toast.LENGTH_SHORT).show()
                            }
                        }
                        // Reloading rebuilds all three adapters, so the grids show the server's
                        // new state. A failure code leaves the list unchanged.
                        loadData()
                    } else {
                        Toast.makeText(me, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(me, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }
        )
    }


    /**
     * The annotation uses the same request code, 200, that is passed to requestPermissions below.
     * Once the permission is granted, this method is re-invoked and reads mobile again.
     */
    @AfterPermissionGranted(200)
    fun call() {
        val perms = this.perms
        if (hasPermissions(*perms)) {
            val intent = Intent()
            // ACTION_DIAL opens the dialer with the number filled in; it does not start the call
            // itself.
            intent.action = Intent.ACTION_DIAL
            intent.data = Uri.parse("tel:" + mobile)
            startActivity(intent)
        } else {
            requestPermissions(getString(R.string.msg_call_need_permission), 200, *perms)
        }
    }

    // 参与者列表适配器
    class JoinerAdapter(context: Context, items: List<JSONObject>) : BaseAdapter() {

        /**
         * The adapter holds the list it was built with. handleItems replaces the whole adapter
         * instead of changing this list.
         */
        private val items: List<JSONObject>
        private val context: Context

        init {
            this.items = items
            this.context = context
        }

        override fun getCount(): Int {
            return this.items.size
        }

        override fun getItem(position: Int): Any {
            return this.items.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled row reuses the ViewHolder stored in its tag. Only a new row is inflated and
         * given a holder, so every row keeps its holder in the tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            lateinit var view: View
            lateinit var holder: ViewHolder
            if (convertView == null) {
                view = LayoutInflater.from(this.context).inflate(R.layout.layout_join_item, null)
                holder = ViewHolder(view)
                view!!.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            val item = items.get(position)

            var nickname = ""
            // Unlike the dialog, the nickname keys are checked with has() first, so missing names
            // fall back to the placeholder. role_type_id and avatarUrl are still required.
            if (item.has("real_name") && item.getString("real_name") != "") {
                nickname = item.getString("real_name")
            } else if (item.has("weixin_nick_name") && item.getString("weixin_nick_name") != "") {
                nickname = item.getString("weixin_nick_name")
            } else {
                nickname = "益友"
            }
            holder.tv_nickname.text = nickname

            // Role id 2 shows the admin badge; every other value hides it. The badge is set on
            // every bind so recycled rows never keep a stale state.
            holder.ll_admin.visibility = if (item.getString("role_type_id") == "2") View.VISIBLE else View.GONE

            val avatarUrl = item.getString("avatarUrl")
            ImageLoader.load(avatarUrl, holder.iv_avatar)

            return view
        }

        /**
         * Looks up the three child views once per inflated row, so getView does not search the row
         * again on reuse.
         */
        inner class ViewHolder(val view: View) {
            val ll_admin: LinearLayout
            val iv_avatar: ImageView
            val tv_nickname: TextView

            init {
                ll_admin = view.findViewById(R.id.ll_admin)
                iv_avatar = view.findViewById(R.id.iv_avatar)
                tv_nickname = view.findViewById(R.id.tv_nickname)
            }
        }
    }
}
