/*
 * Shows one paged list of rewards in a RecyclerView, fetched by a POST to the REWARD resource's
 * "getMyList" action with the current page and the status a subclass returns from getStatus. On
 * first visibility the list, its first load and the pull-to-refresh and load-more handlers are set
 * up in that order, and the fragment registers on the EventBus so a refresh event reloads page 1.
 * Each successful response either replaces the rows (page 1) or appends them, and records isNoMore
 * and isNoData so onFragmentResume can put the footer and empty view back. A failed load of a
 * later page rolls the page counter back, so the next pull-up asks for the same page again.
 */
package com.braderel.douyaorg.base

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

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
import org.jetbrains.anko.toast
import org.json.JSONObject

abstract class FragmentRewardListBase : FragmentBase() {
    /**
     * Page to request next, starting at 1: refresh and the refresh event reset it to 1, load-more
     * raises it before loading, and a failure above page 1 lowers it again.
     */
    var page = 1
    /**
     * Set from the last response's current_page and last_page so onFragmentResume can re-apply the
     * no-more-data footer.
     */
    var isNoMore = false
    /**
     * True only when page 1 came back empty; read by onFragmentResume to show or hide the empty
     * view.
     */
    var isNoData = false

    /**
     * Subclasses override this to choose the status filter sent with every list request.
     */
    open fun getStatus(): String {
        return ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_reward_list, container, false)
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initUI()
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        // Re-applies the state recorded by the last load to the refresh footer and the empty view.
        if (isNoMore) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(true)
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(false)
        }
        if (isNoData) {
            requireView().findViewById<LinearLayout>(R.id.ll_noData).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.ll_noData).visibility = View.GONE
        }
    }

    private fun initUI() {
        // The adapter is attached before the first load so rows added by its callback show up; the
        // refresh listeners are wired afterwards.
        initRecycler()
        loadRvData()
        initRefreshLayout()
    }

    /**
     * Binds one JSON object per row; rows are replaced or appended by loadRvData's success
     * callback.
     */
    var adapter: BaseQuickAdapter<JSONObject, BaseViewHolder> = object : BaseQuickAdapter<JSONObject, BaseViewHolder>(
        R.layout.layout_reward_list_item,
        mutableListOf<JSONObject>()
    ) {
        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item == null) {
                return
            }
            helper.setText(R.id.item_title, item.getString("title"))
            // The amount is shown after the text Html.fromHtml makes of the "&yen" entity.
            helper.setText(
                R.id.item_amount,
                Html.fromHtml("&yen").toString() + item.getString("amount")
            )
            // Time left comes from the nested reward_perform object when it is present and not
            // null, otherwise from the item itself; getString throws if the chosen key is missing.
            if (item.has("reward_perform") && !item.isNull("reward_perform")) {
                helper.setText(
                    R.id.item_duration,
                    item.getJSONObject("reward_perform")
                        .getString("time_left_app")
                )
            } else {
                helper.setText(
                    R.id.item_duration,
                    item.getString("time_left_app")
                )
            }
            helper.setText(
                R.id.item_status,
                item.getString("my_status_text")
            )
            val status = item.getString("my_status_text")
            helper.setTextColor(
                R.id.item_status,
                BusinessUtil.getRewardStatusColor(status)
            )
            // org.json's getString turns a JSON null into the text "null", so a null type name
            // shows the fallback label instead.
            val rewardTypeName = item.getString("reward_type_name")
            helper.setText(
                R.id.item_reward_type,
                if (rewardTypeName == "null") "其他" else item.getString("reward_type_name")
            )
            val img = helper.getView<ImageView>(R.id.item_img)
            if (item.has("img_url") && !item.isNull("img_url")) {
                // The activity!! throws if the fragment is detached when a row is bound.
                Glide.with(this@FragmentRewardListBase.activity!!)
                    .load(item.getString("img_url"))
                    .apply(
                        RequestOptions().placeholder(R.drawable.ic_default_image)
                            .transforms(CenterCrop(), RoundedCorners(10))
                    )
                    .into(img)
            } else {
                img.setImageResource(R.drawable.ic_default_image)
            }
        }

        // Opens ActivityWebViewReward with the tapped row's "id" passed as "reward_id"; a position
        // with no item does nothing.
        override fun setOnItemClick(v: View?, position: Int) {
            val listItem = getItem(position)
            if (listItem != null) {
                activity?.let {
                    it.startActivity(activity?.intentFor<ActivityWebViewReward>(
                        "reward_id" to listItem.getString(
                            "id"
                        )
                    ))
                }
            }
        }
    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter.setOnItemClickListener { baseQuickAdapter, view, i -> }
        requireView().findViewById<RecyclerView>(R.id.rv_data).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_data).adapter = adapter
    }

    private fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).run {
            // With auto load-more off, the next page is fetched only on an explicit pull-up.
            setEnableAutoLoadMore(false)
            setOnRefreshListener {
                page = 1
                loadRvData()
                // Ends the refresh spinner after a fixed 2000 ms delay, whatever the request's
                // outcome.
                it.finishRefresh(2000)
            }
            setOnLoadMoreListener {
                // Raised before loading; the failure paths of loadRvData lower it again.
                page++
                loadRvData()
            }
        }
    }

    private fun loadRvData() {
        // For example, on page 3 the body is {"page":"3","status":<getStatus()>}, with the page
        // sent as a string.
        val rsParams = mapOf("page" to "$page", "status" to getStatus())
        val jsonParams = JSONObject(rsParams)
        // Paired with loadEnd in both onSuccess and onError.
        loadStart()
        api?.apply {
            doRESTRequest(
                POST,
                RESTResource.REWARD,
                null,
                "getMyList",
                null,
                jsonParams,
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            val data = resp.getJSONObject("data")
                            val dataList = data.getJSONArray("data")
                            val newData = mutableListOf<JSONObject>()
                            for (i in 0 until dataList.length()) {
                                newData.add(dataList.getJSONObject(i))
                            }
                            val currentPage = data.getInt("current_page")
                            val lastPage = data.getInt("last_page")
                            // For example, current_page 3 and last_page 3 turn on the no-more-data
                            // footer; current_page 2 of 3 leaves pull-up enabled.
                            if (currentPage >= lastPage) {
                                isNoMore = true
                                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                                    ?.setNoMoreData(true)
                            } else {
                                isNoMore = false
                                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                                    ?.setNoMoreData(false)
                            }
                            // An empty first page shows the empty view; an empty later page
                            // leaves the rows already shown.
                            if (newData.isEmpty() && page == 1) {
                                isNoData = true
                                view?.findViewById<LinearLayout>(R.id.ll_noData)?.visibility =
                                    View.VISIBLE
                            } else {
                                isNoData = false
                                view?.findViewById<LinearLayout>(R.id.ll_noData)?.visibility =
                                    View.GONE
                            }
                            // Clearing only on page 1 lets a refresh replace the list while later
                            // pages append to it.
                            if (page == 1) {
                                adapter.data.clear()
                            }
                            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                                ?.finishLoadMore()
                            adapter.addData(newData)
                            // Redraws the whole list after the rows are added.
                            adapter.notifyDataSetChanged()
                        } else {
                            // A failed pull-up ends its spinner and gives back its page for the
                            // retry.
                            if (page > 1) page--
                            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                            // Shows the server's "msg" text for a response whose code is not
                            // REQUEST_SUCCESS.
                            activity?.toast(resp.getString("msg"))
                        }
                    }

                    // Same rollback as a failed success code: if page 2 fails, page returns to 1
                    // and the next pull-up asks for page 2 again.
                    override fun onError(resp: JSONObject) {
                        loadEnd()
                        if (page > 1) page--
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                        activity?.toast(resp.getString("msg"))
                    }
                })
        }
    }

    @Subscribe
    fun onEventReceive(eventMessage: EventRefreshRewardList) {
        // A refresh event from elsewhere reloads from the first page, which replaces every row.
        page = 1
        loadRvData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters from the EventBus so refresh events no longer reach this fragment once it is
        // destroyed.
        EventBus.getDefault().unregister(this)
    }
}
