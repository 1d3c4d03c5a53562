/*
 * Shows the signed-in user's events as a paged list fetched with the getMyList action, with
 * pull-to-refresh, pull-up loading and an edit/delete dialog for drafts. Subclasses narrow the
 * list by overriding getStatus, which is sent with page in every list request. The page field is
 * shared state: refresh, a successful delete and the EventRefreshEventList bus event reset it to
 * 1, load-more raises it, and a failed load lowers it again. loadRvData reads page when the
 * response arrives to decide whether to replace or append rows. isNoMore and isNoData keep the
 * last response's outcome so onFragmentResume can reapply it to the view.
 */
package com.braderel.douyaorg.base

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.braderel.douyaorg.R
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshEventList
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import com.braderel.douyaorg.views.ActivityWebViewEvent
import com.braderel.douyaorg.views.ActivityWebViewReview
import com.braderel.douyaorg.views.ActivityReleaseEvent

import kotlinx.android.synthetic.main.fragment_event_list.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.json.JSONObject

abstract class FragmentEventListBase : FragmentBase() {
    /**
     * One-based page number sent with each list request; loadRvData also reads it on response,
     * where 1 means the rows are replaced instead of appended.
     */
    var page = 1
    /**
     * Set when the server's current_page has reached last_page, so the footer shows that no more
     * data follows.
     */
    var isNoMore = false
    /**
     * Set only when page 1 comes back with no rows; a later empty page leaves it false.
     */
    var isNoData = false

    /**
     * Subclasses return the status filter sent with each list request; the base returns null.
     */
    open fun getStatus(): String? {
        return null
    }

    /**
     * Binds each event JSON object to one list row; rows are added by loadRvData and cleared by it
     * when page 1 is loaded again.
     */
    var adapter: BaseQuickAdapter<JSONObject, BaseViewHolder> =
        object : BaseQuickAdapter<JSONObject, BaseViewHolder>(
        R.layout.layout_event_list_item, mutableListOf()
    ) {
        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item == null) {
                return
            }
            helper.setText(R.id.tv_name, item.getString("event_name"))
            helper.setText(
                R.id.tv_time,
                item.getString("event_date") + " " + item.getString("event_start_time")
            )
            helper.setText(R.id.tv_join, item.getString("event_real_qty"))
            // Only the exact string "0" gives the ordinary-event label; any other value, such as
            // "1", gives the reward-event label.
            if ("0" == item.getString("is_reward")) {
                helper.setText(R.id.tv_type, "普通活动")
            } else {
                helper.setText(R.id.tv_type, "悬赏活动")
            }
            // Both branches set visibility because row views are reused, so a hidden review button
            // must be reset for the next item bound to the same holder.
            if (arrayListOf("TO_REVIEW", "DONE_SUCCESS").contains(item.getString("status"))) {
                helper.getView<Button>(R.id.btn_review).visibility = View.VISIBLE
            } else {
                helper.getView<Button>(R.id.btn_review).visibility = View.GONE
            }
            // load status img
            val ivStatus = helper.getView<ImageView>(R.id.iv_status)
            ivStatus.visibility = View.VISIBLE
            // getStatusResId returns -1 for an unknown status rather than null, so this non-null
            // assertion does not throw; the icon is made visible first for the same reuse reason.
            loadImg(getStatusResId(item.getString("status"))!!, ivStatus)

            //加载图片
            val ivThumbnail = helper.getView<ImageView>(R.id.iv_thumbnail)
            // A missing key or a JSON null falls back to the default image, which also clears any
            // thumbnail left from an earlier item in a reused row.
            if (item.has("img") && !item.isNull("img")) {
                Glide.with(activity!!)
                    .load(item.getString("img"))
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.ic_default_image)
                            .transforms(CenterCrop(), RoundedCorners(10))
                    )
                    .into(ivThumbnail)
            } else {
                ivThumbnail.setImageResource(R.drawable.ic_default_image)
            }

            // Registers the review button for child clicks, so taps on it reach the child click
            // listener set in initRecycler instead of the row click.
            helper.addOnClickListener(R.id.btn_review)
        }

        // Opens the event detail screen with the row's id, and does nothing if there is no item at
        // that position or the fragment is detached.
        override fun setOnItemClick(v: View?, position: Int) {
            val item = getItem(position)
            if (item != null && activity != null) {
                activity?.startActivity(
                    activity?.intentFor<ActivityWebViewEvent>(
                        "event_id" to item.getString("id")
                    )
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_event_list, container, false)
    }

    /**
     * Setup runs once on first visibility: the list is built and page 1 requested before refresh
     * listeners are wired and the fragment registers for bus events.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initUI()
        EventBus.getDefault().register(this)
    }

    /**
     * Reapplies the flags stored by the last response, so the footer and the empty view match the
     * data when the fragment is shown again.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        if (isNoMore) {
            view!!.refreshLayout?.setNoMoreData(true)
        } else {
            view!!.refreshLayout?.setNoMoreData(false)
        }
        if (isNoData) {
            view!!.ll_noData.visibility = View.VISIBLE
        } else {
            view!!.ll_noData.visibility = View.GONE
        }
    }

    private fun initUI() {
        initRecycler()
        loadRvData()
        initRefreshLayout()
    }

    /**
     * Auto load-more is off, so a new page is requested only by an explicit pull-up.
     */
    private fun initRefreshLayout() {
        view!!.refreshLayout.run {
            setEnableAutoLoadMore(false)
            setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    page = 1
                    loadRvData()
                    // Closes the refresh header after 2000 ms whether or not the request has
                    // finished.
                    refreshLayout.finishRefresh(2000)
                }
            })
            setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // The page is raised before the request; both failure paths in loadRvData
                    // lower it again so the next pull-up asks for the same page.
                    page += 1
                    loadRvData()
                }
            })
        }
    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        adapter.setOnItemClickListener { _, _, _ ->

        }

        // Reads the row from this fragment's adapter field rather than the listener's parameter;
        // if no item exists, the review screen gets a null event_id.
        adapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View,
                position: Int
            ) {
                val item: JSONObject? =
                    this@FragmentEventListBase.adapter.getItem(position)
                if (activity != null) {
                    activity!!.startActivity(
                        activity!!.intentFor<ActivityWebViewReview>(
                            "event_id" to item?.getString("id")
                        )
                    )
                }
            }
        })

        adapter.setOnItemLongClickListener(object : BaseQuickAdapter.OnItemLongClickListener {
            override fun onItemLongClick(
                adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                view: View,
                position: Int
            ): Boolean {
                val item = adapter.getItem(position)
                val json = item as JSONObject
                // Only a draft (IN_DRAFT) opens the edit/delete dialog, and returning true consumes
                // the long press in every case.
                val status = json.getString("status")
                if (status == "IN_DRAFT") {
                    alertOperate(position)
                }
                return true
            }
        })
        view!!.rv_data.apply {
            this.layoutManager = layoutManager
            this.adapter = this@FragmentEventListBase.adapter
        }
    }

    /**
     * With page 2 and a response of current_page 3, last_page 3 and five rows, isNoMore becomes
     * true, the empty view stays hidden and the five rows are appended after the existing ones.
     */
    private fun loadRvData() {
        val params = JSONObject(
            mapOf(
                "page" to page.toString(),
                "status" to getStatus()
            )
        )

        // Every branch of both callbacks calls loadEnd, so each loadStart here is matched once the
        // request completes.
        loadStart()
        api?.doRESTRequest(
            method = POST,
            resource = RESTResource.EVENT,
            action = "getMyList",
            payload = params,
            callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        val data = resp.getJSONObject("data")
                        val curData = data.getJSONArray("data")
                        val listRows = mutableListOf<JSONObject>()
                        // An empty array gives the range 0..-1, which runs no iterations and
                        // leaves listRows empty.
                        for (ind in 0..curData.length() - 1) {
                            val item = curData.getJSONObject(ind)
                            listRows.add(item)
                        }
                        // 判断是否没有数据了
                        if (data.getInt("current_page") >= data.getInt("last_page")) {
                            isNoMore = true
                            view?.refreshLayout?.setNoMoreData(true)
                        } else {
                            isNoMore = false
                            view?.refreshLayout?.setNoMoreData(false)
                        }
                        // 判断是不是第一页数据已经没有了 (an empty later page leaves the rows shown)
                        if (listRows.size == 0 && page == 1) {
                            isNoData = true
                            view?.ll_noData?.visibility = View.VISIBLE
                        } else {
                            isNoData = false
                            view?.ll_noData?.visibility = View.GONE
                        }
                        // 判断是不是第一页，如果是就清空data
                        if (page == 1) {
                            // Clearing before addData makes a refresh, a delete or a bus event
                            // replace the list instead of appending page 1 again.
                            adapter.data.clear()
                        }
                        // 结束加载更多
                        view?.refreshLayout?.finishLoadMore()
                        // adapter添加数据
                        adapter.addData(listRows)
                        adapter.notifyDataSetChanged()
                    } else if (activity != null) {
                        // A failed pull-up ends its spinner and gives back its page for the retry.
                        if (page > 1) page--
                        view?.refreshLayout?.finishLoadMore()
                        Toast.makeText(activity, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                // A transport-level error is handled like a server failure code: the page is
                // rolled back, the footer stops, and the message is shown.
                override fun onError(resp: JSONObject) {
                    loadEnd()
                    if (activity != null) {
                        if (page > 1) page--
                        view?.refreshLayout?.finishLoadMore()
                        Toast.makeText(activity, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }
            })

    }

    /**
     * Builds a dialog titled with the event name, offering an edit button that opens the release
     * screen for the event and a delete button that calls deleteEvent.
     */
    private fun alertOperate(position: Int) {
        // lateinit because the button handlers below capture dialog before it is assigned; it
        // holds the result of show() by the time any button can be tapped.
        lateinit var dialog: DialogInterface
        val item: JSONObject? = adapter.getItem(position)
        dialog =
            activity?.alert {
                customView {
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        padding = dip(15)
                        textView {
                            text = "活动：" + item?.getString("event_name")
                            textSize = 18f
                            textColor = Color.parseColor("#333333")
                            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        }.lparams(wrapContent, wrapContent) {
                            bottomMargin = dip(15)
                        }
                        button {
                            onClick {
                                // Re-reads the row at click time by the position passed when the
                                // dialog was opened.
                                val item = adapter.getItem(position)
                                activity?.startActivity(
                                    activity?.intentFor<ActivityReleaseEvent>(
                                        "event_id" to item?.getString("id")!!
                                    )
                                )
                                dialog.dismiss()
                            }
                            backgroundResource = R.drawable.active_radius50_green_style
                            textColor = Color.parseColor("#ffffff")
                            textSize = 16f
                            text = "修改"
                        }.lparams(width = matchParent, height = dip(40)) {
                            bottomMargin = dip(15)
                        }
                        button {
                            onClick {
                                val item = adapter.getItem(position)
                                // The dialog is dismissed before the delete request starts, and
                                // deleteEvent reloads the list once the server confirms.
                                dialog.dismiss()
                                deleteEvent(item?.getString("id")!!)
                            }
                            backgroundResource = R.drawable.active_radius50_pink_style
                            textColor = Color.parseColor("#ffffff")
                            textSize = 16f
                            text = "删除"
                        }.lparams(matchParent, dip(40)) {
                            bottomMargin = dip(15)
                        }
                    }
                }
            }!!.show()
    }

    /**
     * Sends a delete request for one event id; only a success code resets to page 1 and reloads,
     * while a failure just shows the server message and leaves the list as it is.
     */
    fun deleteEvent(eventId: String) {
        val params = JSONObject(
            mapOf(
                "event_id" to eventId
            )
        )

        loadStart()
        api?.doRESTRequest(
            method = POST,
            resource = RESTResource.EVENT,
            action = "delete",
            payload = params,
            callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        if (activity != null) {
                            Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show()
                        }

                        page = 1
                        loadRvData()
                    } else if (activity != null) {
                        Toast.makeText(activity, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    if (activity != null) {
                        Toast.makeText(activity, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Maps a server status string to its status icon; any status not listed returns -1.
     */
    private fun getStatusResId(status: String): Int? {
        return when (status) {
            "IN_RECRUIT" -> R.mipmap.ic_event_status1
            "IN_PERFORM" -> R.mipmap.ic_event_status2
            "TO_REVIEW" -> R.mipmap.ic_event_status3
            "IN_SIGN_IN" -> R.mipmap.ic_event_status4
            "DONE_SUCCESS" -> R.mipmap.ic_event_status5
            "CANCEL" -> R.mipmap.ic_event_status_1
            "IN_REVIEW" -> R.mipmap.ic_event_status_0
            "IN_DRAFT" -> R.mipmap.ic_event_status10
            else -> -1
        }
    }

    /**
     * Balances the register call made in onFragmentFirstVisible.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called through EventBus when another screen posts EventRefreshEventList, and reloads the
     * list from page 1.
     */
    @Subscribe
    fun onEventReceive(event: EventRefreshEventList) {
        page = 1
        loadRvData()
    }
}
