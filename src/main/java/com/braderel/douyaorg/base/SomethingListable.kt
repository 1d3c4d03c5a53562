/*
 * Gives a screen a paged, load-more RecyclerView of JSON items fetched from a REST resource.
 * Implementers supply the RecyclerView, the item converter, a Keeper and the way to read the page
 * count and item array from a response of type T. initList wires the Keeper's adapter, empty view
 * and load-more listener; loadData clears the list and requests page 1. Each request goes through
 * query, which calls listableLoadStart and then listableLoadEnd on success or error, and appends
 * results to the shared adapter list. The load-more listener advances Keeper.currPage until it
 * would pass serviceMaxPage.
 */
package com.braderel.douyaorg.base

import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.braderel.douyaorg.R
import com.braderel.douyaorg.utils.net.ApiCallback

import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.json.JSONArray
import org.json.JSONObject

interface SomethingListable<T> : SomethingWithContext, SomethingWithRestApi {
    /**
     * Item binding and layout choice are delegated to the converter; dataList is kept so the
     * interface's methods can add to and clear the items directly.
     */
    class Adapter(private val ctx: ListItemConvert, val dataList: MutableList<JSONObject>)
        : BaseQuickAdapter<JSONObject, BaseViewHolder>(ctx.itemLayoutID(), dataList) {
        override fun convert(helper: BaseViewHolder, item: JSONObject) {
            ctx.convert(helper, item)
        }
    }

    interface ListItemConvert {
        fun convert(helper: BaseViewHolder, item: JSONObject)
        fun itemLayoutID(): Int
    }

    class Keeper(val item: ListItemConvert, val queryResource: SomethingWithRestApi.ApiREST) {
        val adapter: Adapter by lazy {
            Adapter(item, mutableListOf<JSONObject>())
        }
        /**
         * currPage starts at 1 and serviceMaxPage at 0, so a load-more before any successful
         * response ends loading, since 2 > 0.
         */
        var currPage: Int = 1
        var serviceMaxPage: Int = 0
        /**
         * The initial page value is read from currPage on first access, but query overwrites
         * "page" before every request; page_size is fixed at 10.
         */
        val queryArgs: MutableMap<String, String> by lazy {
            mutableMapOf("page" to currPage.toString(), "page_size" to "${10}")
        }
    }

    fun listableLoadStart()
    fun listableLoadEnd()
    val recyclerView: RecyclerView
    val converter: ListItemConvert
    fun getMaxPage(resp: T): Int
    fun getJsonArray(resp: T): JSONArray
    val listKeeper: Keeper
    fun notifyDataSetChanged() {
        listKeeper.adapter.notifyDataSetChanged()
    }

    fun getDataList(): MutableList<JSONObject> {
        return listKeeper.adapter.dataList
    }

    /**
     * Hook to reshape the response before the page count and items are read; by default it returns
     * the response unchanged.
     */
    fun filterQueryResult(resp:T):T{
        return resp
    }

    // Requests page p and appends the returned items to the adapter
    private fun query(p: Int) {
        listKeeper.queryArgs["page"] = p.toString()
        // Resource args are merged after "page" is set, so an arg named "page" would replace the
        // requested page; entries also stay in queryArgs for later calls.
        if (listKeeper.queryResource.args != null) {
            listKeeper.queryArgs.putAll(listKeeper.queryResource.args!!)
        }
        Log.d(">>> listableLoadStart", "0")
        listableLoadStart()
        getAPI().doRESTRequest(
            listKeeper.queryResource.method,
            listKeeper.queryResource.name,
            listKeeper.queryResource.id,
            listKeeper.queryResource.action,
            listKeeper.queryArgs,
            callback = object : ApiCallback<T>() {
                override fun onSuccess(resp: T) {
                    filterQueryResult(resp).apply {
                        // The max page is updated from every response, even one with no items.
                        listKeeper.serviceMaxPage = getMaxPage(this)
                        val arr = getJsonArray(this)
                        // An empty page stops the load-more indicator and ends the load without
                        // notifying the adapter.
                        if (arr.length() == 0) {
                            listKeeper.adapter.loadMoreComplete()
                            listableLoadEnd()
                            return
                        }
                        for (i in 0..(arr.length() - 1)) {
                            listKeeper.adapter.dataList.add(arr.getJSONObject(i))
                        }
                        listKeeper.adapter.loadMoreComplete()
                        listKeeper.adapter.notifyDataSetChanged()
                    }
                    Log.d("<<< listableLoadEnd", "0")
                    listableLoadEnd()
                }

                // A failure marks load-more as failed and shows the response's "msg" field;
                // org.json's getString throws if that key is absent.
                override fun onError(resp: JSONObject) {
                    listKeeper.adapter.loadMoreFail()
                    Toast.makeText(getOwnerContext(), resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    Log.d("<<< listableLoadEnd", "0")
                    listableLoadEnd()
                }
            }
        )
    }

    /**
     * Clearing first and resetting to page 1 makes this a full reload rather than an append.
     */
    fun loadData() {
        listKeeper.adapter.dataList.clear()
        listKeeper.adapter.notifyDataSetChanged()
        listKeeper.currPage = 1
        query(listKeeper.currPage)
    }

    fun getLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(getOwnerContext()).apply {
            setOrientation(LinearLayoutManager.VERTICAL)
        }
    }

    /**
     * Overridable; returning null leaves the adapter without an empty view.
     */
    fun initEmptyView():View? {
        return getOwnerContext().verticalLayout {
            gravity = Gravity.CENTER
            imageView(R.mipmap.nodata).lparams(wrapContent, wrapContent){
                topMargin = dip(10)
                bottomMargin = dip(10)
            }
        }
    }

    fun initList() {
        val r = recyclerView
        r.layoutManager = getLayoutManager()
        listKeeper.adapter.setEnableLoadMore(true)
        // Load-more fires once the last item comes within one position of being shown.
        listKeeper.adapter.setPreLoadNumber(1)
        listKeeper.adapter.disableLoadMoreIfNotFullPage(r)
        listKeeper.adapter.setOnLoadMoreListener(
            {
                // For example, with currPage 3 and serviceMaxPage 3, 4 > 3 ends load-more; with
                // currPage 2 the page becomes 3 and is requested.
                if (listKeeper.currPage + 1 > listKeeper.serviceMaxPage) {
                    listKeeper.adapter.loadMoreEnd(true)
                } else {
                    listKeeper.currPage++
                    query(listKeeper.currPage)
                }
            },
            r
        )
        r.adapter = listKeeper.adapter
        initEmptyView()?.apply {
            listKeeper.adapter.emptyView = this
        }
        listKeeper.adapter.setOnItemClickListener { _, view, position ->
            onItemClick(view, position)
        }
        listKeeper.adapter.setOnItemChildClickListener { _, view, position ->
            onItemChildClick(view, position)
        }
    }

    fun onItemClick(view: View, position: Int)
    fun onItemChildClick(view: View, position: Int)
}
