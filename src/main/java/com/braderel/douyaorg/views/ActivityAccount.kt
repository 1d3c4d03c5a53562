/*
 * Shows the user's balance screen: a header with the available, in-transit and withdrawn amounts,
 * and a paged list of transactions below it. initUI attaches the header, wires the recycler, then
 * sends two POST requests to the user-account resource: getTransList fills the list page by page,
 * and getDetail fills the header and the accountDetail that the withdraw button reads.
 * Pull-to-refresh sets page back to 1 and reloads both; pull-up increments page and appends rows.
 * Coming back from the withdraw screen with request code 10001 and RESULT_OK reloads the detail
 * and the first page.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import kotlinx.android.synthetic.main.activity_acount.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.json.JSONObject

class ActivityAccount: ActivityBase() {

    /**
     * Inflated once in initUI; loadAccountDetail later writes the three amounts into its text
     * views, so it must be set before any detail response arrives.
     */
    var rvHeader: View? = null
    /**
     * 1-based page sent to getTransList; at 1 a successful response replaces the adapter's rows,
     * above 1 it appends, and a failed load steps it back by one.
     */
    var page: Int = 1
    /**
     * Holds only the most recently received page, rebuilt on every successful response; the
     * accumulated rows live in adapter.data.
     */
    var items: MutableList<JSONObject> = mutableListOf()
    /**
     * The data object from the last successful getDetail; it stays an empty object until then.
     */
    var accountDetail: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view references used by initUI resolve against this layout, so it must be
        // set first.
        setContentView(R.layout.activity_acount)
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        left_back.setOnClickListener { finish() }
        bar_title.text = "余额"
        bar_layout.elevation = 0f
        val inflater =  LayoutInflater.from(this)
        rvHeader = inflater.inflate(R.layout.layout_account_header, null)
        // The adapter property is initialised when the activity is constructed, so it already
        // exists here even though it is declared further down.
        adapter.addHeaderView(rvHeader)
        initRecycler()
        // The two requests run independently and their responses may come back in either order.
        loadRvData()
        loadAccountDetail()
        // With auto load-more off, a next page is fetched only when the user pulls up.
        refreshLayout.setEnableAutoLoadMore(false)
        //刷新
        refreshLayout.setOnRefreshListener {
            page = 1
            loadRvData()
            loadAccountDetail()
            // Ends the refresh animation after 2000 ms whether or not the two requests have
            // answered.
            it.finishRefresh(2000)
        }
        //加载
        refreshLayout.setOnLoadMoreListener {
            page += 1
            loadRvData()
            // The load-more spinner is ended in loadRvData's callbacks, not here.
            loadAccountDetail()
        }
        btn_withdraw.setOnClickListener {
            // Tapping before getDetail has succeeded finds accountDetail empty and does nothing.
            // The balance goes out with two decimals, e.g. "12.5" becomes "12.50".
            if (!accountDetail.has("avail_amount")) return@setOnClickListener
            val balance: String = String.format("%.2f", accountDetail.getString("avail_amount").toFloat())
            // Request code 10001 is the one onActivityResult checks; getString throws a
            // JSONException if the detail has no bank_account_id.
            startActivityForResult<ActivityWithdraw>(10001, "balance" to balance, "bank_account_id" to accountDetail.getString("bank_account_id"))
        }

    }

//  初始化RV 和适配器
    var adapter: BaseQuickAdapter<JSONObject, BaseViewHolder> = object : BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_trans_item, mutableListOf()) {
        // Binds one transaction row; a null item leaves the recycled row as it was.
        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item == null) {return}
            // "1" shows green income with "+", "2" shows outgoing with "-" in the dark text colour
            // (a recycled row may come green). Any other value sets neither the type nor the amount
            // text.
            when(item.getString("whereabouts")) {
                "1" -> {
                    helper.setText(R.id.tv_type, "转入")
                    // toFloat throws NumberFormatException if the amount is not a numeric string.
                    val amount = String.format("%.2f", item.getString("amount").toFloat())
                    helper.setText(R.id.tv_amount, "+$amount")
                    helper.setTextColor(R.id.tv_amount, Color.parseColor("#41C993"))
                }
                "2" ->{
                    helper.setText(R.id.tv_type, "转出")
                    val amount = String.format("%.2f", item.getString("amount").toFloat())
                    helper.setText(R.id.tv_amount, "-$amount")
                    helper.setTextColor(R.id.tv_amount, Color.parseColor("#333333"))
                }
            }
            // Both branches set visibility because rows are recycled; only status "FAIL" shows the
            // tip icon.
            if (item.getString("status") == "FAIL"){
                helper.setVisible(R.id.iv_tips, true)
            }else{
                helper.setVisible(R.id.iv_tips, false)
            }
            helper.setText(R.id.tv_time, item.getString("update_time"))
            // The status field shows type_name from the row, not its status value.
            helper.setText(R.id.tv_status, item.getString("type_name"))
            // Registers the tip icon so its taps reach the child-click listener set in
            // initRecycler, which opens alertTips.
            helper.addOnClickListener(R.id.iv_tips)
        }

        override fun setOnItemClick(v: View?, position: Int) {
            //点击事件
            val itemObj = getItem(position)
        }


    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter.setOnItemClickListener { adapter, view, position ->

        }
        // Only the tip icon is registered as a child view, so every child click here opens the
        // failure dialog for that row.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            alertTips(position)
        }
        rv_data.layoutManager = layoutManager
        rv_data.adapter = this.adapter
    }

    private fun loadRvData() {
        // The page number goes out as a string, e.g. {"page":"2"}.
        val data = mapOf<String, String>("page" to page.toString())
        val params = JSONObject(data)
        loadStart()
        api?.doRESTRequest(POST, RESTResource.USER_ACCOUNT, null, "getTransList", null, params, null, object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                loadEnd()
                if (resp.getInt("code") == REQUEST_SUCCESS) {
                    Log.d("FATAL", resp.toString())
                    val res = resp.getJSONObject("data")
                    val items = res.getJSONArray("data")
                    this@ActivityAccount.items = mutableListOf()
                    // When the array is empty the range is 0..-1 and the loop does not run.
                    for (i in 0..(items.length() - 1)) {
                        val itemObj = items.getJSONObject(i)
                        this@ActivityAccount.items.add(itemObj)
                    }
                    // Example: current_page 3 and last_page 3 marks no more data, blocking further
                    // pull-ups until a later response reports a lower current page.
                    if (res.getInt("current_page") >= res.getInt("last_page")) {
                        refreshLayout?.setNoMoreData(true)
                    }else{
                        refreshLayout?.setNoMoreData(false)
                    }
                    // An empty later page leaves the rows already shown.
                    if (this@ActivityAccount.items.size == 0 && page == 1){
                        ll_noData.visibility = View.VISIBLE
                    }else{
                        ll_noData.visibility = View.GONE
                    }
                    // Clearing before addData makes a page-1 load replace the list; e.g. ten shown
                    // rows plus a ten-row page 2 gives twenty rows.
                    if (page == 1) {
                        adapter.data.clear()
                    }
                    refreshLayout?.finishLoadMore()
                    adapter.addData(this@ActivityAccount.items)
                    adapter.notifyDataSetChanged()
                } else {
                    // A failed pull-up ends its spinner and gives back its page for the retry.
                    if (page > 1) page--
                    refreshLayout?.finishLoadMore()
                    Toast.makeText(this@ActivityAccount, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onError(resp: JSONObject) {
                loadEnd()
                // A transport error rolls the page back and stops the spinner, like a non-success
                // code does.
                if (page > 1) page--
                refreshLayout?.finishLoadMore()
                Toast.makeText(this@ActivityAccount, resp.getString("msg"), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Sends getDetail with no parameters and fills the header from the response.
     */
    private fun loadAccountDetail() {
        loadStart()
        api?.doRESTRequest(POST, RESTResource.USER_ACCOUNT, null, "getDetail", null, null, null,
            object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        val res = resp.getJSONObject("data")
                        // Stored before the header is updated, so the withdraw button works from
                        // this point even if a header field fails to parse.
                        accountDetail = res
                        // Each amount is shown with two decimals; a header view that is missing is
                        // skipped.
                        rvHeader?.findViewById<TextView>(R.id.tv_avail)?.let {
                            val amount = String.format("%.2f", accountDetail.getString("avail_amount").toFloat())
                            it.text = amount
                        }
                        rvHeader?.findViewById<TextView>(R.id.tv_current)?.let {
                            // in_trans_amount goes to the tv_current view.
                            val amount = String.format("%.2f", accountDetail.getString("in_trans_amount").toFloat())
                            it.text = amount
                        }
                        rvHeader?.findViewById<TextView>(R.id.tv_withdraw)?.let {
                            val amount = String.format("%.2f", accountDetail.getString("withdraw_amount").toFloat())
                            it.text = amount
                        }
                    } else {
                        Toast.makeText(this@ActivityAccount, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(this@ActivityAccount, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancelled withdrawal, leaves the screen unchanged.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK){
            loadAccountDetail()
            // Resetting the page before loading makes the list replace its rows rather than append
            // the first page again.
            page = 1
            loadRvData()
        }
    }

    /**
     * Maps a status code to its label; an unknown code gives an empty string.
     */
    private fun getStatus(status: String): String {
        when(status){
        "SUCCESS"    -> return "成功"  //"成功"
        "ON_THE_WAY" -> return "中"      //"中"
        "FAIL"       -> return "失败"   //"失败"
        }
        return ""
    }

    /**
     * Maps a transaction type code to its label; an unknown code gives an empty string.
     */
    private fun getType(type: String): String {
        when(type){

        "1001"-> return "悬赏收入" //"悬赏收入"
        "1002"-> return "充值"    //"充值"
        "2001"-> return "提现"    //"提现"
        "2002"-> return "发布悬赏支出"          //"发布悬赏支出"

        }
        return ""
    }

    /**
     * Builds a custom Anko dialog with a title, the row's remark, a divider and a confirm text
     * that closes it.
     */
    private fun alertTips(position: Int){
        // lateinit lets the confirm button's click handler refer to the dialog, which is assigned
        // only when show() returns.
        lateinit var dialog: DialogInterface
        dialog = alert {
            customView {
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topPadding = dip(40)
                    textView {
                        text = "提现失败原因"
                        textSize = 18f
                        textColor = Color.parseColor("#333333")
                    }.lparams(wrapContent, wrapContent)
                    textView {
                        // position indexes the adapter's accumulated rows, not only the last loaded page
                        val str = adapter.data.get(position).getString("remark")
                        text = str
                        gravity = Gravity.CENTER
                        textSize = 14f
                        textColor = Color.parseColor("#999999")
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(12)
                        leftMargin = dip(15)
                        rightMargin = dip(15)
                    }
                    // A 1 dp grey line separating the message from the confirm button.
                    view {
                        backgroundColor = Color.parseColor("#E5E5E5")
                    }.lparams(matchParent, dip(1)) {
                        topMargin = dip(50)
                    }
                    textView {
                        text = "确定"
                        gravity = Gravity.CENTER
                        textSize = 18f
                        textColor = Color.parseColor("#479DFF")
                        // Dismisses through the captured dialog, which is already assigned by the
                        // time a tap can happen.
                        onClick {
                            dialog.dismiss()
                        }
                    }.lparams(matchParent, dip(40))
                }
            }
        }.show()
    }

}
