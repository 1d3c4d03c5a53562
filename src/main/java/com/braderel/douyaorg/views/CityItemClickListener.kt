/*
 * Handles a tap in the district panel's city list by checking that row in listAdapterCity and
 * storing its index in positionCity, which DistrictSubmitClickListener reads when the panel is
 * confirmed.
 */
package com.braderel.douyaorg.views

import android.view.View
import android.widget.AdapterView

class CityItemClickListener(private val outer: FilterMenuCallback) : AdapterView.OnItemClickListener{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only marks the city and stores its index; nothing reloads until the confirm click.
        outer.fragment.listAdapterCity?.setCheckItem(position)
        outer.fragment.positionCity = position
    }
}
