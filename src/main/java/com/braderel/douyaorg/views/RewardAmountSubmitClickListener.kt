/*
 * Confirms the amount panel: the third tab takes the chosen amount's text, so positionAmount 2
 * shows rewardAmounts[2], then the menu closes and the reward list reloads from page 1 with
 * positionAmount as RewardAmountItemClickListener set it.
 */
package com.braderel.douyaorg.views

import android.view.View
import com.braderel.douyaorg.R
import com.braderel.douyaorg.componentview.DropDownMenu

class RewardAmountSubmitClickListener(private val outer: FilterMenuCallback) : View.OnClickListener{
    override fun onClick(it: View?) {
        // Index 0 shows headers[2] rather than rewardAmounts[0], keeping the default title.
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).setTabText(if(outer.fragment.positionAmount == 0) outer.fragment.headers[2] else outer.fragment.rewardAmounts[outer.fragment.positionAmount])
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).closeMenu()
        // Filter changed, so paging restarts from the first page before reloading.
        outer.fragment.page=1
        outer.fragment.loadRvData()
    }
}
