package com.braderel.douyaorg.views

import android.view.View
import android.widget.AdapterView

class FragmentHome2InitUi1OnSuccess3(private val outer: FragmentHome2InitUi1) : AdapterView.OnItemClickListener{
    /**
     * Only marks the choice and stores its index; nothing reloads until the confirm click.
     */
    override fun onItemClick(view: AdapterView<*>?, view1: View?, i: Int, l: Long) {
        outer.fragment.listAdapter2?.setCheckItem(i)
        outer.fragment.position2 = i
    }
}
