package com.braderel.douyaorg.views

import android.view.View
import android.widget.AdapterView

class FragmentHome2InitUi1OnSuccess5(private val outer: FragmentHome2InitUi1) : AdapterView.OnItemClickListener{
    /**
     * Only marks the choice and stores its index; nothing reloads until the confirm click.
     */
    override fun onItemClick(view: AdapterView<*>?, view1: View?, i: Int, l: Long) {
        outer.fragment.listAdapter3?.setCheckItem(i)
        outer.fragment.position3 = i
    }
}
