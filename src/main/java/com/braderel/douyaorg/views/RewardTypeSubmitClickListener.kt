/*
 * Confirms the type panel: the second tab takes the chosen type's name, so positionType 2 shows
 * rewardTypes[2], then the menu closes and the reward list reloads from page 1 with positionType
 * as RewardTypeItemClickListener set it.
 */
package com.braderel.douyaorg.views

import android.view.View
import com.braderel.douyaorg.R
import com.braderel.douyaorg.componentview.DropDownMenu

class RewardTypeSubmitClickListener(private val outer: FilterMenuCallback) : View.OnClickListener{
    override fun onClick(it: View?) {
        // Index 0 shows headers[1] rather than rewardTypes[0], keeping the default title.
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).setTabText(if(outer.fragment.positionType == 0) outer.fragment.headers[1] else outer.fragment.rewardTypes[outer.fragment.positionType])
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).closeMenu()
        // Filter changed, so paging restarts from the first page before reloading.
        outer.fragment.page=1
        outer.fragment.loadRvData()
    }
}
