/*
 * Handles a tap in the sort panel's list by checking that row in listAdapterSort and storing its
 * index in positionSort for SortSubmitClickListener.
 */
package com.braderel.douyaorg.views

import android.view.View
import android.widget.AdapterView

class SortItemClickListener(private val outer: FilterMenuCallback) : AdapterView.OnItemClickListener{
    /**
     * Only marks the choice and stores its index; nothing reloads until the confirm click.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        outer.fragment.listAdapterSort?.setCheckItem(position)
        outer.fragment.positionSort = position
    }
}
