/*
 * Supplies default list wiring for screens that own a RecyclerView and a BaseQuickAdapter.
 * Implementers provide the context, adapter and view. initRecycler binds them, turning
 * scroll-to-end into loadMore and item taps into the two click hooks. reload clears state, empties
 * the adapter and requests the first batch, and addData appends later batches.
 */
package com.braderel.douyaorg.v2.base.interfaces

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.braderel.douyaorg.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

interface RecyclerViewSupported<T> {
    fun getOwnerContext():Context
    fun getLayoutManager(): RecyclerView.LayoutManager{
        return LinearLayoutManager(getOwnerContext()).apply { orientation =
            RecyclerView.VERTICAL
        }
    }
    /**
     * Must be assigned before initRecycler runs, since initRecycler attaches it to recyclerView.
     */
    var adapter: BaseQuickAdapter<T, BaseViewHolder>
    val recyclerView: RecyclerView
    fun addData(data:Collection<T>){
        adapter.addData(data)
        // Redraws every row, not just the appended range.
        adapter.notifyDataSetChanged()
    }
    fun reset(){}
    fun loadMore(){}

    fun onItemChildClick(view:View,position:Int){}
    fun onItemClick(view: View,position: Int){}
    fun initEmptyView():View{
        return getOwnerContext().verticalLayout {
            this.gravity = Gravity.CENTER
            imageView(){
                this.imageResource = R.mipmap.nodata
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(10)
                bottomMargin = dip(10)
            }
        }
    }
    fun initRecycler(){
        recyclerView.layoutManager = getLayoutManager()
        recyclerView.adapter = adapter

        adapter.apply {
            setEnableLoadMore(true)
            setPreLoadNumber(1)
            // Keeps load-more from firing while the first page does not fill the screen.
            disableLoadMoreIfNotFullPage(recyclerView)
            setOnLoadMoreListener({ loadMore() }, recyclerView)
            setOnItemClickListener { _, view, position -> onItemClick(view,position) }
            setOnItemChildClickListener { _, view, position -> onItemChildClick(view,position) }
            emptyView = initEmptyView()
        }
    }



    /**
     * reset runs before loadMore, so the next request starts from whatever state reset restores.
     * Emptying the adapter first lets the empty view show until data arrives.
     */
    fun reload(){
        reset()
        adapter.setNewData(arrayListOf())
        loadMore()
    }
}
