package com.braderel.douyaorg.views

import android.view.View
import com.braderel.douyaorg.R
import com.braderel.douyaorg.componentview.DropDownMenu

class FragmentHome2InitUi1OnSuccess4(private val outer: FragmentHome2InitUi1) : View.OnClickListener{
    override fun onClick(it: View?) {
        // Index 0 shows headers[1] rather than rewardTypes[0], keeping the default title.
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).setTabText(if(outer.fragment.position2 == 0) outer.fragment.headers[1] else outer.fragment.rewardTypes[outer.fragment.position2])
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).closeMenu()
        // Filter changed, so paging restarts from the first page before reloading.
        outer.fragment.page=1
        outer.fragment.loadRvData()
    }
}
