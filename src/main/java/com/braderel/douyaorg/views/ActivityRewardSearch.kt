/*
 * Runs a keyword search over rewards and shows the results as a paged list. The search button,
 * pull-down and pull-up each set or advance page and then call loadRvData. loadRvData posts the
 * page and keyword to the reward getList action and fills the shared adapter. The adapter is built
 * in the init block during construction, so it already exists when onCreate wires it into the
 * RecyclerView. Page 1 replaces the rows and later pages are appended. Tapping a row opens
 * ActivityWebViewReward with that row's id.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qincis.slideback.SlideBack
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import org.jetbrains.anko.startActivity
import org.json.JSONObject

class ActivityRewardSearch : ActivityBase() {

    /**
     * Page sent with the next request. Refresh and search set it to 1, and pull-up raises it
     * before loading. Failed or blocked loads lower it again, but never below 1.
     */
    var page = 1
    /**
     * Assigned in the init block, which runs at construction before onCreate, so initRecycler can
     * attach it without a null check.
     */
    var adapter: BaseQuickAdapter<JSONObject, BaseViewHolder>

    override fun onCreate(savedInstanceState: Bundle?) {
        SlideBack.create().attachToActivity(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_search)

        findViewById<ImageView>(R.id.left_back).setOnClickListener{
            finish()
        }

        initRecycler()

        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Pages beyond the first load only on an explicit pull-up, never just from scrolling to
        // the end.
        refreshLayout.setEnableAutoLoadMore(false)

        refreshLayout.setOnRefreshListener(object: OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                page = 1
                loadRvData()
                // Ends the refresh animation 2000 ms later whether or not the reply has arrived.
                it.finishRefresh(2000)
            }

        })
        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                // Raised before the call so loadRvData asks for the next page.
                page++
                loadRvData()
            }

        })

        findViewById<TextView>(R.id.tv_search).setOnClickListener{
            search()
        }
    }

    init {
        val data: MutableList<JSONObject> = ArrayList()
        adapter = object : BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_reward_list_item, data) {

            override fun convert(helper: BaseViewHolder, item: JSONObject?) {
                if (item == null) { return }
                helper.setText(R.id.item_title, item.getString("title"))
                helper.setText(R.id.item_amount, Html.fromHtml("&yen").toString()+item.getString("amount"))
                helper.setText(R.id.item_duration, item.getString("time_left_app"))
                helper.setText(R.id.item_address, item.getString("ad_code_detail"))
                // When the remaining time is exactly "0秒", the duration shows "已截止" instead.
                if ("0秒" == item.getString("time_left_app")) {
                    helper.setText(R.id.item_duration, "已截止")
                } else {
                    helper.setText(R.id.item_duration, item.getString("time_left_app"))
                }

                helper.setText(R.id.item_status, item.getString("status_text"))
                // A JSON null reaches getString as the text "null", which is shown as 其他.
                helper.setText(R.id.item_reward_type, if ("null" == item.getString("reward_type_name")) "其他" else item.getString("reward_type_name"))

                val imgView = helper.getView<ImageView>(R.id.item_img)
                // A missing key and a JSON null both fall back to the default drawable. Setting
                // that drawable also keeps a recycled row from showing the previous item's
                // picture.
                if (item.has("img_url") && !item.isNull("img_url")) {
                    Glide.with(this@ActivityRewardSearch)
                        .load(item.getString("img_url"))
                        .apply( RequestOptions().transforms(CenterCrop(), RoundedCorners(10)))
                        .into(imgView)
                } else {
                    imgView.setImageResource(R.drawable.ic_default_image)
                }
            }

            // Row clicks are handled here rather than in the listener set in initRecycler. Rows
            // with no item at that position are ignored.
            override fun setOnItemClick(v: View?, position: Int) {
                val item = getItem(position)
                if (null != item) {
                    startActivity<ActivityWebViewReward>("reward_id" to item.getString("id"))
                }
            }
        }

    }
    private fun initRecycler() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // In this adapter library, row clicks reach setOnItemClick only when a click listener is
        // set, so this empty lambda is what turns the override on.
        adapter.setOnItemClickListener { _, _, _ -> }
        val rv = findViewById<RecyclerView>(R.id.rv_data)

        rv.layoutManager = linearLayoutManager
        rv.adapter = adapter
    }

    fun search() {
        // Reveals the header on the first search.
        findViewById<ConstraintLayout>(R.id.cl_header).visibility = View.VISIBLE

        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard using the input field's window token, so the results are not
        // covered.
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.et_input).windowToken, 0)
        page = 1
        loadRvData()
    }

    private fun loadRvData() {

        val exitInput = findViewById<EditText>(R.id.et_input)
        // An empty keyword only shows a toast: no request is sent and the loading state is never
        // started. A pull-up ends its spinner and gives back its page.
        if (exitInput.text.toString() == "") {
            if (page > 1) page--
            findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
            Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show()
            return
        }

        val params = mapOf(
            "page" to page.toString(),
            "keyword" to exitInput.text.toString()
        )
        val requestArgs = JSONObject(params)

        // Each loadStart here is matched by loadEnd in both callbacks. The empty-keyword return
        // above happens before it, so there is nothing to end on that path.
        this.loadStart()

        this.api?.doRESTRequest(
            POST,
            RESTResource.REWARD,
            action = "getList",
            payload = requestArgs,
            callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    this@ActivityRewardSearch.loadEnd()
                    Log.d("ggg", resp.toString())
                    if ( resp.getInt("code") == REQUEST_SUCCESS) {
                        val responseData = resp.getJSONObject("data")
                        val dataArray = responseData.getJSONArray("data")
                        val listData: MutableList<JSONObject> = ArrayList()

                        // Copies every object in the array in order. With a length of 3, j is 2
                        // and indexes 0, 1 and 2 are added before the break. With an empty array,
                        // j is -1 and the loop is skipped.
                        var i = 0
                        val j = dataArray.length() - 1
                        if (i <= j) {
                            do {
                                val data = dataArray.getJSONObject(i)
                                listData.add(data)

                                if (i == j) {
                                    break
                                }
                                i++
                            } while (true)
                        }

                        // Pull-up is turned off once the last page arrives. For example,
                        // current_page 3 with last_page 3 gives no more data, while 2 of 3 leaves
                        // pull-up on.
                        if (responseData.getInt("current_page") >= responseData.getInt("last_page")) {
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(true)
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(false)
                        }

                        // An empty later page leaves the rows already shown.
                        if (listData.size == 0 && page == 1) {
                            findViewById<LinearLayout>(R.id.ll_noData).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.ll_noData).visibility = View.GONE

                        }

                        // A refresh or new keyword replaces the list, while later pages are
                        // appended after the rows already shown.
                        if (page == 1) {
                            adapter.data.clear()
                        }
                        // Called for every page, so a pull-up spinner stops on success as well.
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()

                        adapter.addData(listData)
                        // The full redraw also covers the rows removed by clearing the adapter's
                        // data list directly above.
                        adapter.notifyDataSetChanged()
                    } else {
                        // A failed pull-up ends its spinner and gives back its page for the retry.
                        if (page > 1) page--
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                        Toast.makeText(this@ActivityRewardSearch, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                // A transport error follows the same path as a rejected reply: the spinner stops,
                // the page is restored and the server's msg is shown.
                override fun onError(resp: JSONObject) {
                    this@ActivityRewardSearch.loadEnd()
                    if (page > 1) page--
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                    Toast.makeText(this@ActivityRewardSearch, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            })
    }
}
