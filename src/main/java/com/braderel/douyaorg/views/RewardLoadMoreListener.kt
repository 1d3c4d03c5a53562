/*
 * Serves the load-more gesture registered in FilterMenuCallback, where automatic load-more is off,
 * by asking for the page after the current one.
 */
package com.braderel.douyaorg.views

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

class RewardLoadMoreListener(private val outer: FilterMenuCallback) : OnLoadMoreListener{
    override fun onLoadMore(it: RefreshLayout) {
        // Advances the page before loading so the next page is requested and appended.
        ++outer.fragment.page
        outer.fragment.loadRvData()
    }
}
