/*
 * Shows a paged, pull-to-refresh list of the user's reward performs, fetched with the POST action
 * "getMyPerformList". Each row opens ActivityReleaseEvent with that row's id. A shared page
 * counter drives the list: refresh resets it to 1, load-more raises it, and failed requests step
 * it back before loadRvData sends it again. On success, page 1 replaces the adapter's rows and
 * later pages append to them. The server's current_page and last_page decide whether load-more
 * stays open.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import kotlinx.android.synthetic.main.activity_release_event_reward_list.*

import org.jetbrains.anko.startActivity
import org.json.JSONObject

class ActivityReleaseEventRewardList : ActivityBase() {
    var page: Int = 1
    /**
     * Built in init so it exists before initRecycler attaches it. Its data list is cleared only
     * when a page-1 response succeeds.
     */
    var adapter: BaseQuickAdapter<JSONObject, BaseViewHolder>
    init {
        this.adapter = object : BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_reward_list_item, ArrayList<JSONObject>()){
            override fun convert(helper: BaseViewHolder, item: JSONObject?) {
                if (item == null) {
                    return
                }
                // Each item wraps a "reward" object. getJSONObject and getString throw if a key is
                // missing, so every listed key must be present.
                val reward = item.getJSONObject("reward")
                helper.setText(R.id.item_title, reward.getString("title"))
                helper.setText(R.id.item_amount, Html.fromHtml("&yen")
                        .toString() + reward.getString("amount"))
                helper.setText(R.id.item_duration, item.getString("time_left_app"))
                // org.json's getString turns a JSON null into the text "null", so that text marks
                // a missing type and shows "其他" instead.
                helper.setText(R.id.item_reward_type, if(reward.getString("reward_type_text") == "null") "其他" else reward.getString("reward_type_text"))
                // For every row, the status view is hidden and the link button is shown.
                helper.setVisible(R.id.item_status, false)
                helper.setVisible(R.id.btn_link, true)
                helper.setOnClickListener(R.id.btn_link, View.OnClickListener {
                    // Passes the item's own id, not the reward's, as "reward_perform_id".
                    startActivity<ActivityReleaseEvent>("reward_perform_id" to item.getString("id"))
                })
                val imageView = helper.getView<ImageView>(R.id.item_img)
                // has catches a missing key and isNull catches an explicit null. Either case falls
                // through to the default drawable.
                if (reward.has("img_url") && !reward.isNull("img_url")) {
                    Glide.with(this@ActivityReleaseEventRewardList)
                            .load(reward.getString("img_url"))
                            .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(10)))
                            .into(imageView)
                } else {
                    // Setting the default here stops a recycled view from keeping the previous
                    // row's picture.
                    imageView.setImageResource(R.drawable.ic_default_image)
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_event_reward_list)
        initUI()
    }
    private fun initUI(){
        SlideBack.create().attachToActivity(this)
        this.left_back.setOnClickListener {
            finish()
        }
        this.bar_title.text = "悬赏任务活动发布"
        initRecycler()
        // The first load runs with page still at 1.
        loadRvData()
        // Load-more fires only on an explicit pull-up, never on reaching the end of the list.
        refreshLayout.setEnableAutoLoadMore(false)

        // Resetting page before the reload makes the response clear the list rather than append to
        // it.
        refreshLayout.setOnRefreshListener { refreshLayout ->
            page = 1
            loadRvData()
            refreshLayout.finishRefresh(2000)
        }
        // The counter is raised before the request, so loadRvData sends the new page.
        refreshLayout.setOnLoadMoreListener { refreshLayout ->
            page += 1
            loadRvData()
        }
    }

    private fun initRecycler(){
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        this.rv_data.layoutManager = layoutManager
        this.rv_data.adapter = adapter
    }
    private fun loadRvData() {
        val params = JSONObject(mapOf(
                "page" to page.toString()
        ))
        // loadStart runs before every request, and each callback path calls loadEnd first.
        loadStart()
        api?.doRESTRequest( method=POST,
            resource = RESTResource.REWARD,
            action = "getMyPerformList",
            payload=params,
            callback = object : ApiCallback<JSONObject>() {
                override fun onError(resp: JSONObject) {
                    loadEnd()
                    // A failed pull-up ends its spinner and gives back its page for the retry.
                    if (page > 1) page--
                    refreshLayout?.finishLoadMore()
                    val errStr = resp.getString("msg")
                    val toast: Toast = Toast.makeText(this@ActivityReleaseEventRewardList, errStr, Toast.LENGTH_SHORT)
                    toast.show()
                }
                override fun onSuccess(resp: JSONObject) {
                    Log.d("ggg", resp.toString())
                    loadEnd()
                    // 20000 is the server's success code
                    if (resp.getInt("code") == REQUEST_SUCCESS){
                        val data = resp.getJSONObject("data")
                        val dataArr = data.getJSONArray("data")
                        Log.d("ggg", data.toString())
                        val dataList = ArrayList<JSONObject>()
                        // For an empty array the range 0..-1 runs no iterations, leaving dataList
                        // empty.
                        for (i in 0..(dataArr.length() -1)) {
                            val item = dataArr.getJSONObject(i)
                            dataList.add(item)
                        }
                        // For example, current_page 3 with last_page 3 turns load-more off, while
                        // current_page 2 of 3 keeps it on.
                        if(data.getInt("current_page") >= data.getInt("last_page")){
                            refreshLayout?.setNoMoreData(true)
                        }else{
                            refreshLayout?.setNoMoreData(false)
                        }
                        // An empty later page leaves the rows already shown.
                        if (dataList.size == 0 && page == 1) {
                            this@ActivityReleaseEventRewardList.ll_noData.visibility = View.VISIBLE
                        }else{
                            this@ActivityReleaseEventRewardList.ll_noData.visibility = View.GONE
                        }

                        // The check reads page when the response arrives. Page 1 clears the list
                        // before adding, so a refresh replaces rows instead of duplicating them.
                        if(page == 1){
                            adapter.data.clear()
                        }
                        refreshLayout?.finishLoadMore()

                        adapter.addData(dataList)
                        // addData already inserts the rows; the full notify also redraws after the
                        // clear above.
                        adapter.notifyDataSetChanged()

                    }else{
                        // A non-success code is handled like onError: the page is stepped back,
                        // the load-more spinner stops, and the server's msg is shown.
                        if (page > 1) page--
                        refreshLayout?.finishLoadMore()
                        val msg = resp.getString("msg")
                        Toast.makeText(this@ActivityReleaseEventRewardList, msg, Toast.LENGTH_SHORT).show()
                    }

                }
            })
    }
}
