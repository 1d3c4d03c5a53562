/*
 * Finishes setting up the hall screen once the reward-type request returns. On success it stores
 * the types, adds their names to rewardTypes, registers the four panels in menu order, wires every
 * list and confirm button to a listener holding this callback, builds the drop-down menu around
 * the reward list, then starts the first load and the refresh handlers. All those listeners reach
 * the fragment through fragment, so they share its selection indexes, page and adapters. On
 * failure or error only the loading state ends and the server message is shown.
 */
package com.braderel.douyaorg.views

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.Toast

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.braderel.douyaorg.R
import com.braderel.douyaorg.componentview.DropDownMenu
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import org.json.JSONObject

/**
 * Callback that builds the four filter panels, the drop-down menu and the reward list once the
 * reward types arrive.
 */
class FilterMenuCallback(
    private val home: FragmentHome2,
    private val sortView: View,
    private val rewardTypesView: View,
    private val rewardAmountsView: View,
    val rewardDistrictView: View,
) : ApiCallback<JSONObject>() {
    /** The hall fragment, as the filter listeners read it. */
    val fragment: FragmentHome2
        get() = home

    /**
     * InflateParams is suppressed because contentView is inflated with a null parent before being
     * handed to setDropDownMenu.
     */
    @SuppressLint("InflateParams")
    override fun onSuccess(resp: JSONObject) {
        // Runs first on every path so the loading state always ends, even when the response
        // reports failure.
        home.loadEnd()
        // Any other code skips all the setup below, so no menu, recycler or refresh listener is
        // set up by this call.
        if (resp.getInt("code") == REQUEST_SUCCESS) {
            val data = resp.getJSONArray("data")
            // The raw array is kept beside the names; with two types, data[0] becomes
            // rewardTypes[1] and data[1] becomes rewardTypes[2].
            home.rewardApiTypes = data
            // Inserts at i + 1, so rewardTypes must already hold an entry at index 0. An empty
            // data array adds nothing.
            for (i in 0..(data.length() - 1)) {
                home.rewardTypes.add(
                    i + 1,
                    data.getJSONObject(i).getString("name")
                )
            }
            // The order of these four adds is the panel order handed to setDropDownMenu with
            // home.headers.
            home.popupViews.add(sortView)
            home.popupViews.add(rewardTypesView)
            home.popupViews.add(rewardAmountsView)
            home.popupViews.add(rewardDistrictView)

            // Each panel pairs an item listener that only marks a choice with a confirm listener
            // that applies it; both get this callback to reach the fragment.
            sortView.findViewById<ListView>(R.id.ll_sort)
                .setOnItemClickListener(SortItemClickListener(this))
            sortView.findViewById<Button>(R.id.btn_submit)
                .setOnClickListener(SortSubmitClickListener(this))

            rewardTypesView.findViewById<ListView>(R.id.ll_type)
                .setOnItemClickListener(RewardTypeItemClickListener(this))
            rewardTypesView.findViewById<Button>(R.id.btn_submit)
                .setOnClickListener(RewardTypeSubmitClickListener(this))

            rewardAmountsView.findViewById<ListView>(R.id.ll_amount)
                .setOnItemClickListener(RewardAmountItemClickListener(this))
            rewardAmountsView.findViewById<Button>(R.id.btn_submit)
                .setOnClickListener(RewardAmountSubmitClickListener(this))

            rewardDistrictView.findViewById<ListView>(R.id.ll_province)
                .setOnItemClickListener(ProvinceItemClickListener(this))
            rewardDistrictView.findViewById<ListView>(R.id.ll_city)
                .setOnItemClickListener(CityItemClickListener(this))
            // The locate button is the one control here handled inline rather than by a listener
            // class.
            rewardDistrictView.findViewById<Button>(R.id.btn_locate)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        home.setLocate(rewardDistrictView)
                    }
                })
            rewardDistrictView.findViewById<Button>(R.id.btn_submit)
                .setOnClickListener(DistrictSubmitClickListener(this))

            // reward list shown below the drop-down menu
            val contentView = LayoutInflater.from(home.activity)
                .inflate(R.layout.layout_reward_list, null)

            // 获取dropDownMenu
            val dropDownMenu = home.requireView().findViewById<DropDownMenu>(R.id.dropDownMenu)

            // 将下拉菜单初始化完成
            dropDownMenu.setDropDownMenu(
                listOf(*home.headers),
                home.popupViews, contentView
            )

            // The recycler is set up before its first load.
            home.initRecycler()
            home.loadRvData()

            // refresh layout
            val refreshLayout = home.requireView().findViewById<SmartRefreshLayout>(
                R.id.refreshLayout
            )
            // Loading more happens only through LoadMoreListener, not automatically at the list
            // end.
            refreshLayout.setEnableAutoLoadMore(false)
            // Refresh resets the page to 1 and load-more advances it; both then call loadRvData
            // through the fragment.
            refreshLayout.setOnRefreshListener(RewardRefreshListener(this))
            refreshLayout.setOnLoadMoreListener(RewardLoadMoreListener(this))
        }else{
            // Skips the toast when the fragment has no activity.
            Toast.makeText(
                home.activity ?: return,
                resp.getString("msg"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Clears the loading state before showing the server message.
     */
    override fun onError(resp: JSONObject) {
        // Unlike onSuccess, nothing is built here; the call only ends loading and shows the
        // message.
        home.loadEnd()
        Toast.makeText(
            home.activity ?: return,
            resp.getString("msg"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
