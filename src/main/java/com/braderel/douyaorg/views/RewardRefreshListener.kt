/*
 * Serves pull-to-refresh: the page goes back to 1, so loadRvData starts the list over with the
 * current filters.
 */
package com.braderel.douyaorg.views

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class RewardRefreshListener(private val outer: FilterMenuCallback) : OnRefreshListener{
    override fun onRefresh(it: RefreshLayout){
        outer.fragment.page=1
        outer.fragment.loadRvData()
        // Ends the refresh animation after 2000 ms whether or not loading has finished.
        it.finishRefresh(2000)
    }
}
