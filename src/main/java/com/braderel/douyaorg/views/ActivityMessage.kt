/*
 * Shows a paged list of system messages loaded by POST to the MESSAGE resource with action
 * getList, and lets the user mark all of them read. The page field is the shared cursor: a refresh
 * resets it to 1, a pull-up raises it before loadRvData runs, and a failed load steps it back.
 * messageList collects every message received since the last page-1 load, while the adapter holds
 * the rows on screen. readAll sets is_read on messageList and rebuilds the adapter from it.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.Request
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.Message.MessageHelper
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import kotlinx.android.synthetic.main.activity_message.*
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class ActivityMessage : ActivityBase(){

    /**
     * Page number sent to getList; it starts at 1 and is changed by the refresh and load-more
     * listeners before each request.
     */
    var page = 1

    /**
     * Set to true once a response has current_page at or past last_page.
     */
    var isNoMore = false

    /**
     * Every message received since the last page-1 load, in arrival order; readAll rebuilds the
     * adapter from this list.
     */
    var messageList: MutableList<JSONObject> = mutableListOf()

    /**
     * 消息列表适配器
     */
    var adapter : BaseQuickAdapter<JSONObject, BaseViewHolder> = object : BaseQuickAdapter<JSONObject, BaseViewHolder>
        (R.layout.layout_message_item, mutableListOf()) {
        // Binds title, content and create_time; the unread dot shows for any is_read value other
        // than exactly "1", so "0" shows it.
        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item == null) {
                return
            }

            helper.setText(R.id.tv_title, item.getString("title"))
            helper.setText(R.id.tv_content, item.getString("content"))
            helper.setText(R.id.tv_time, item.getString("create_time"))

            if (item.getString("is_read") == "1"){
                helper.setVisible(R.id.is_read, false)
            }else{
                helper.setVisible(R.id.is_read, true)
            }
        }

        override fun setOnItemClick(v: View?, position: Int) {
            // Only the view changes here; the item's is_read is untouched, so the next convert on
            // this row decides the dot again from the data.
            v?.findViewById<View>(R.id.is_read)?.visibility = View.GONE
            // A null item for the position opens nothing; otherwise the detail screen gets the
            // row's id as message_id.
            getItem(position)?.let {
                startActivity(
                    intentFor<ActivityMessageDetail>(
                        "message_id" to it.getString("id")
                    )
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        initUI()

    }

    /**
     * UI初始化
     */
    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        left_back.setOnClickListener { finish() }

        bar_title.text = "系统消息"
        bar_layout.elevation = 0F

        initRecycler()

        // The first load starts here with page 1, before the refresh listeners are set.
        loadRvData()

        initRefreshLayout()

        tv_read_all.setOnClickListener {
            readAll()
        }
    }

    /**
     * 初始化刷新控件
     */
    private fun initRefreshLayout() {
        val layout = refreshLayout
        layout.setEnableAutoLoadMore(false)
        layout.setOnRefreshListener {
            page = 1
            loadRvData()
            // The refresh animation is told to end after 2000 rather than when the response
            // arrives.
            it.finishRefresh(2000)
        }
        layout.setOnLoadMoreListener {
            // The page goes up before the request; a failed response lowers it back.
            page++
            loadRvData()
        }
    }

    /**
     * 初始化RecycleView
     */
    private fun initRecycler() {
        //LinearLayout布局管理器
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.VERTICAL //设置为垂直布局，这也是默认的
        adapter.setOnItemClickListener { _, _, _ ->
            //具体的实现在adapter中。
        }
        //添加RecycleView
        rv_data.layoutManager = manager
        rv_data.adapter = adapter
    }

    private fun loadRvData() {

        val params = JSONObject(mapOf("page" to page.toString()))

        loadStart()

        api?.doRESTRequest(
            Request.Method.POST,
            RESTResource.MESSAGE,
            action = "getList",
            payload = params,
            callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    // Any other code ends the load-more spinner and shows the server's msg.
                    if (resp.getInt("code") == REQUEST_SUCCESS) {

                        val data = resp.getJSONObject("data")
                        val newData = data.getJSONArray("data")

                        // 刷新时重新收集消息，避免重复
                        if (page == 1) {
                            messageList.clear()
                        }

                        val list: MutableList<JSONObject> = mutableListOf()
                        // The range is empty when the array has no items. Each item goes into
                        // list, for this response, and into messageList, which keeps the running
                        // total.
                        for(item in 0..newData.length()-1){
                            list.add(newData.getJSONObject(item))
                            messageList.add(newData.getJSONObject(item))
                        }

                        // For example, current_page 3 of last_page 3 turns off further loading,
                        // while 2 of 3 turns it back on.
                        if (data.getInt("current_page") >= data.getInt("last_page")) {
                            isNoMore = true
                            refreshLayout?.setNoMoreData(true)
                        } else {
                            refreshLayout?.setNoMoreData(false)
                        }

                        // Only the size of this response decides the empty view, not the total
                        // loaded.
                        // An empty later page leaves the rows already shown.
                        if (list.size == 0 && page == 1) {
                            ll_noData.visibility = View.VISIBLE
                        } else {
                            ll_noData.visibility = View.GONE
                        }

                        // Page 1 replaces the shown rows; later pages append list after the rows
                        // already shown.
                        if (page == 1) {
                            adapter.data.clear()
                        }
                        refreshLayout?.finishLoadMore()
                        adapter.addData(list)
                        adapter.notifyDataSetChanged()
                    } else {
                        // A failed pull-up ends its spinner and gives back its page for the retry.
                        if (page > 1) page--
                        refreshLayout?.finishLoadMore()
                        Toast.makeText(this@ActivityMessage, resp.getString("msg"), Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    // For example, a failed page 3 returns page to 2, so the next pull-up asks for
                    // 3 again; a failed refresh keeps page at 1.
                    if (page > 1) page--
                    refreshLayout?.finishLoadMore()
                    Toast.makeText(this@ActivityMessage, resp.getString("msg"), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        )

    }

    /**
     * Asks the server to mark every message read and, on success, sets is_read to "1" on all
     * loaded messages so every unread dot hides.
     */
    fun readAll(){
        loadStart()

        api?.doRESTRequest(
            Request.Method.POST,
            RESTResource.MESSAGE,
            action = "readAll",
            callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {

                        for (i in 0..(messageList.size - 1)){
                            messageList[i].put("is_read", "1")
                        }

                        // The shown rows become exactly messageList, including every page loaded
                        // since the last refresh.
                        adapter.data.clear()
                        adapter.addData(messageList)
                        adapter.notifyDataSetChanged()

                        // Called only after the server reports success.
                        MessageHelper.getUnread()

                    } else {
                        Toast.makeText(this@ActivityMessage, resp.getString("msg"), Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                // On error no message is changed and the rows stay as they are.
                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(this@ActivityMessage, resp.getString("msg"), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        )

    }

}
