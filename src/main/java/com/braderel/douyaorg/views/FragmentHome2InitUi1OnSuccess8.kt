package com.braderel.douyaorg.views

import android.view.View
import android.widget.AdapterView

class FragmentHome2InitUi1OnSuccess8(private val outer: FragmentHome2InitUi1) : AdapterView.OnItemClickListener{
    override fun onItemClick(view: AdapterView<*>?, view1: View?, i: Int, l: Long) {
        // Only marks the city and stores its index; nothing reloads until the confirm click.
        outer.fragment.listAdapterCity?.setCheckItem(i)
        outer.fragment.positionCity = i
    }
}
