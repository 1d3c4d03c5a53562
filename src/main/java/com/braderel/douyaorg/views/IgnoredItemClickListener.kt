/*
 * Kept as one object, so every list that needs a no-op item handler shares a single instance.
 */
package com.braderel.douyaorg.views

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Item taps are accepted and ignored; no action follows a click.
 */
object IgnoredItemClickListener : BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
    }
}
