/*
 * Confirms the sort panel: the first tab takes the chosen sort's name, so positionSort 1 shows
 * sortTypes[1], then the menu closes and the reward list reloads from page 1 with the index
 * SortItemClickListener stored.
 */
package com.braderel.douyaorg.views

import android.view.View
import com.braderel.douyaorg.R
import com.braderel.douyaorg.componentview.DropDownMenu

class SortSubmitClickListener(private val outer: FilterMenuCallback) : View.OnClickListener{
    override fun onClick(it: View?) {
        // Index 0 shows the column header instead of sortTypes[0], so the default choice keeps its
        // title.
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).setTabText(if(outer.fragment.positionSort == 0) outer.fragment.headers[0] else outer.fragment.sortTypes[outer.fragment.positionSort])
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).closeMenu()
        // Filter changed, so paging restarts from the first page before reloading.
        outer.fragment.page=1
        outer.fragment.loadRvData()
    }
}
