/*
 * Shows a paged list of the user's rewards, fetched by POST from the reward resource's "getMyList"
 * action and filtered by whatever status a subclass returns from getStatus. The first time the
 * fragment becomes visible it wires the RecyclerView and SmartRefreshLayout, loads page 1 and
 * registers on the default EventBus. Later resumes re-wire both views and restore the no-more-data
 * footer. Pull-down, pull-up and an EventRefreshRewardList event all go through loadRvData, which
 * uses the shared page counter to decide whether rows are replaced or appended.
 */
package com.braderel.douyaorg.base

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.braderel.douyaorg.R
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.BusinessUtil
import com.braderel.douyaorg.utils.EventMessage.EventRefreshRewardList
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import com.braderel.douyaorg.views.ActivityWebViewReward

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import org.json.JSONObject

/**
 * A subclass only has to override getStatus; layout, paging and row binding are shared.
 */
abstract class FragmentMyRewardListBase : FragmentBase() {
    /**
     * Kept in a field, so rows already loaded stay in it when initRecycler attaches it to the
     * RecyclerView again on resume.
     */
    var adapter: BaseQuickAdapter<JSONObject, BaseViewHolder> = object : BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_my_reward_list_item, ArrayList()) {
        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item == null) {
                return
            }

            helper.setText(R.id.item_title,item.getString("title"))
            helper.setText(R.id.item_amount,Html.fromHtml("&yen").toString() + item.getString("amount"))
            // Rows carrying a reward_perform object read time_left_app from it, others from the
            // top level; getString throws a JSONException if the key is absent in either place.
            if (item.has("reward_perform")) {
                helper.setText(R.id.item_duration,item.getJSONObject("reward_perform").getString("time_left_app"))
            } else {
                helper.setText(R.id.item_duration,item.getString("time_left_app"))
            }
            helper.setText(R.id.item_status,item.getString("my_status_text"))
            val status = item.getString("my_status_text")
            // The same status text that is displayed is also the key for the colour chosen by
            // BusinessUtil.
            helper.setTextColor(R.id.item_status, BusinessUtil.getRewardStatusColor(status))
            // A JSON null read through getString comes back as the text "null", which is swapped
            // for the fallback label.
            helper.setText(R.id.item_reward_type,if(item.getString("reward_type_name") == "null") "其他" else item.getString("reward_type_name"))
            if (item.has("reward_perform")) {
                // Percentages arrive without a sign, so a value of 40 is shown as 40%.
                helper.setText(R.id.tv_person_percent,item.getJSONObject("reward_perform").getString("percent_people_completed")+"%")
                helper.setText(R.id.tv_time_percent,item.getJSONObject("reward_perform").getString("percent_time_completed")+"%")
            }

            //处理图片
            val img = helper.getView<ImageView>(R.id.item_img)
            // Both checks are needed because a key holding JSON null would otherwise be passed to
            // Glide as the text "null".
            if (item.has("img_url") && !item.isNull("img_url")) {
                Glide.with(activity!!)
                    .load(item.getString("img_url"))
                    .apply(RequestOptions().placeholder(R.drawable.ic_default_image).transforms(CenterCrop(), RoundedCorners(10)))
                    .into(img)
            } else {
                img.setImageResource(R.drawable.ic_default_image)
            }
        }

        // Opens the reward page with the row's id under "reward_id"; a position with no item
        // returns early.
        override fun setOnItemClick(v: View, position: Int) {
            val item = getItem(position) ?: return
            activity?.startActivity(activity?.intentFor<ActivityWebViewReward>("reward_id" to item.getString("id")))
        }
    }

    /**
     * Records the server's last answer about further pages, so onFragmentResume can restore the
     * footer state; page is 1-based.
     */
    var isNoMore = false
    var page = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_my_reward_list, container, false)
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initUI()
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Resuming re-binds the adapter and listeners to the current view without requesting data
     * again.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        initRecycler()
        initRefreshLayout()
        if (isNoMore) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(true)
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(false)

        }
    }

    private fun initUI() {
        initRecycler()
        // The recycler is set up first so the adapter is attached before any response arrives.
        loadRvData()
        initRefreshLayout()
    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        //事件
        adapter.setOnItemClickListener{ _, _, _ -> }
        requireView().findViewById<RecyclerView>(R.id.rv_data)!!.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_data)!!.adapter = adapter

    }


    private fun initRefreshLayout() {
        val layout = requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!
        //不需要自动加载
        layout.setEnableAutoLoadMore(false)
        //刷新事件
        layout.setOnRefreshListener {
            page = 1
            loadRvData()
            // The header closes after 2000 ms whether or not the request has answered by then.
            it.finishRefresh(2000)
        }

        //加载更多
        layout.setOnLoadMoreListener {
            // The page is raised before the request; both failure paths lower it again.
            page++
            loadRvData()
        }
    }

    private fun loadRvData() {
        // The page goes out as text, e.g. {"page":"2","status":""} for the default status.
        val query = JSONObject(mapOf(
            "page" to page.toString(),
            "status" to getStatus(),
        ))
        // loadEnd is called first in both onSuccess and onError, so every loadStart is closed.
        loadStart()
        api?.doRESTRequest(
            method = POST,
            resource = RESTResource.REWARD,
            action = "getMyList",
            payload = query,
            callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    val code = resp.getInt("code")
                    if (code == REQUEST_SUCCESS) {
                        val data = resp.getJSONObject("data")
                        val dataList = data.getJSONArray("data")

                        val rewardList = ArrayList<JSONObject>()

                        //解析data并处理
                        for (i in 0 until dataList.length()) {
                            val reward = dataList.getJSONObject(i)
                            rewardList.add(reward)
                        }
                        //没有更多数据
                        if (data.getInt("current_page") >= data.getInt("last_page")) {
                            isNoMore = true
                            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(true)
                        } else {
                            isNoMore = false
                            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(false)

                        }
                        val hasData = rewardList.size != 0
                        // An empty later page leaves the rows already shown.
                        if (!hasData && page == 1) {
                            view?.findViewById<LinearLayout>(R.id.ll_noData)?.visibility = View.VISIBLE
                        } else {
                            view?.findViewById<LinearLayout>(R.id.ll_noData)?.visibility = View.GONE
                        }
                        // Page 1 replaces the list, so a refresh does not duplicate rows; later
                        // pages append to it.
                        if (page == 1) {
                            adapter.data.clear()
                        }
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                        adapter.addData(rewardList)
                        adapter.notifyDataSetChanged()
                    } else {
                        // A failed pull-up ends its spinner and gives back its page for the retry.
                        if (page > 1) page--
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                        activity?.let { Toast.makeText(it, resp.getString("msg"), Toast.LENGTH_SHORT).show() }
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    // Same recovery as a failure code: the page is handed back and the load-more
                    // spinner is stopped.
                    if (page > 1) page--
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                    activity?.let { Toast.makeText(it, resp.getString("msg"), Toast.LENGTH_SHORT).show() }
                }

            }
        )
    }

    /**
     * Resets to the first page and reloads, like a pull-down but without the header animation.
     */
    @Subscribe
    fun onEventReceive(event: EventRefreshRewardList) {
        page = 1
        loadRvData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
    }


    /**
     * The empty default is sent as the status when a subclass does not override it.
     */
    open fun getStatus(): String {
        return ""
    }
}
