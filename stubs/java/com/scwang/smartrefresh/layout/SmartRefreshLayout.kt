// Stand-in for SmartRefreshLayout 1.1.x (com.scwang.smartrefresh.layout), which no registry here
// serves: a layout around one content view. Pulling down while the content is at its top calls
// the refresh listener; pulling up at its end, or (with auto load-more) scrolling to its end,
// calls the load-more listener, until setNoMoreData(true).
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), RefreshLayout {

    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var autoLoadMore = true
    private var noMoreData = false
    var isRefreshing = false
        private set
    var isLoading = false
        private set
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private val content: View? get() = if (childCount > 0) getChildAt(0) else null

    override fun onFinishInflate() {
        super.onFinishInflate()
        (content as? RecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (autoLoadMore && dy > 0 && !recyclerView.canScrollVertically(1)) startLoadMore()
            }
        })
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> return pullDirection(ev.y - downY) != 0
        }
        return false
    }

    /**
     * No header or footer is shown and the content never follows the finger here, while the
     * library drags the content and shows a refresh header and a load-more footer while busy.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = ev.y; return true }
            MotionEvent.ACTION_MOVE -> return true
            MotionEvent.ACTION_UP -> when (pullDirection(ev.y - downY)) {
                1 -> autoRefresh()
                -1 -> startLoadMore()
            }
        }
        return super.onTouchEvent(ev)
    }

    /** 1 for a pull down at the content's top, -1 for a pull up at its end, else 0. */
    private fun pullDirection(dy: Float): Int {
        val c = content ?: return 0
        return when {
            dy > touchSlop && !c.canScrollVertically(-1) -> 1
            dy < -touchSlop && !c.canScrollVertically(1) -> -1
            else -> 0
        }
    }

    private fun startLoadMore() {
        if (isLoading || isRefreshing || noMoreData) return
        val listener = loadMoreListener ?: return
        isLoading = true
        listener.onLoadMore(this)
    }

    private fun autoRefresh() {
        if (isRefreshing) return
        isRefreshing = true
        refreshListener?.onRefresh(this)
    }

    override fun setOnRefreshListener(listener: OnRefreshListener): RefreshLayout = apply { refreshListener = listener }

    override fun setOnLoadMoreListener(listener: OnLoadMoreListener): RefreshLayout = apply { loadMoreListener = listener }

    override fun setEnableAutoLoadMore(enabled: Boolean): RefreshLayout = apply { autoLoadMore = enabled }

    override fun setNoMoreData(noMoreData: Boolean): RefreshLayout = apply { this.noMoreData = noMoreData }

    override fun finishRefresh(): RefreshLayout = apply { isRefreshing = false }

    override fun finishRefresh(delayed: Int): RefreshLayout = apply { postDelayed({ isRefreshing = false }, delayed.toLong()) }

    override fun finishLoadMore(): RefreshLayout = apply { isLoading = false }
}
