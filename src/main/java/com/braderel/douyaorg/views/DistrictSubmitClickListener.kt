/*
 * Confirms the district panel: the fourth tab takes the name of the chosen city or province, the
 * menu closes and the reward list reloads from page 1. It reads positionCity and positionProvince,
 * which the province and city list listeners set, with -1 meaning nothing chosen.
 */
package com.braderel.douyaorg.views

import android.view.View
import com.braderel.douyaorg.R
import com.braderel.douyaorg.componentview.DropDownMenu

class DistrictSubmitClickListener(private val outer: FilterMenuCallback) : View.OnClickListener{
    override fun onClick(it: View?) {
        // Tab text falls back from city to province to headers[3], whichever was chosen most
        // specifically.
        if(outer.fragment.positionCity != -1){
            // positionCity is set back to -1 whenever a new province is picked, so an index other
            // than -1 always belongs to the current cityNameArray.
            outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).setTabText(outer.fragment.cityNameArray[outer.fragment.positionCity].toString())
        }else if(outer.fragment.positionProvince != -1){
            outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).setTabText(outer.fragment.provinceNameArray[outer.fragment.positionProvince].toString())
        }else{
            outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).setTabText(outer.fragment.headers[3])
        }
        outer.fragment.view!!.findViewById<DropDownMenu>(R.id.dropDownMenu).closeMenu()
        // Filter changed, so paging restarts from the first page.
        outer.fragment.page=1
        outer.fragment.loadRvData()
    }
}
