// Stand-in for SmartRefreshLayout 1.1.x's api.RefreshLayout (com.scwang.smartrefresh.layout).
package com.scwang.smartrefresh.layout.api

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

interface RefreshLayout {
    fun setOnRefreshListener(listener: OnRefreshListener): RefreshLayout
    fun setOnLoadMoreListener(listener: OnLoadMoreListener): RefreshLayout
    fun setEnableAutoLoadMore(enabled: Boolean): RefreshLayout
    fun setNoMoreData(noMoreData: Boolean): RefreshLayout
    fun finishRefresh(): RefreshLayout
    fun finishRefresh(delayed: Int): RefreshLayout
    fun finishLoadMore(): RefreshLayout
}
