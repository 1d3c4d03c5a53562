/*
 * Handles a tap in the province list: marks and stores the province, rebuilds the parallel city
 * code and name arrays from areaData for it, clears the city choice and gives the city list a
 * fresh adapter. DistrictSubmitClickListener later reads positionProvince and positionCity, and
 * positionCity indexes the arrays built here.
 */
package com.braderel.douyaorg.views

import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.braderel.douyaorg.R
import org.json.JSONArray
import org.json.JSONObject

class ProvinceItemClickListener(private val outer: FilterMenuCallback) : AdapterView.OnItemClickListener{
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        outer.fragment.listAdapterProvince?.setCheckItem(position)
        outer.fragment.positionProvince = position

        // Rebuild the city lists for the selected province
        outer.fragment.cityNameArray = JSONArray()
        outer.fragment.cityCodeArray = JSONArray()
        // Clears any city index from the previous province so it cannot point into the new list.
        outer.fragment.positionCity = -1
        // Area data is keyed by province code as a string; an unknown code leaves an empty city
        // list.
        if(outer.fragment.areaData.has(outer.fragment.provinceCodeArray[outer.fragment.positionProvince].toString())){
            val jsonObject: JSONObject = outer.fragment.areaData.getJSONObject(outer.fragment.provinceCodeArray[outer.fragment.positionProvince].toString())
            val it: Iterator<String> = jsonObject.keys()
            while (it.hasNext()) {
                val cityCode = it.next()
                // Code and name are appended together, so the same index refers to one city in
                // both arrays.
                outer.fragment.cityCodeArray.put(cityCode)
                // Each name is the value stored under its code, so {"101":"A","102":"B"} yields
                // codes 101 and 102 with names A and B at matching indexes.
                outer.fragment.cityNameArray.put(jsonObject[cityCode])
            }
        }
        // A fresh adapter replaces the old one, so no city appears checked.
        outer.fragment.listAdapterCity = FragmentHome2.CityDropDownAdapter(outer.fragment.activity!!, outer.fragment.cityNameArray)
        // The adapter is swapped on every province tap, after the arrays are complete.
        outer.rewardDistrictView.findViewById<ListView>(R.id.ll_city).dividerHeight=0
        outer.rewardDistrictView.findViewById<ListView>(R.id.ll_city).adapter = outer.fragment.listAdapterCity
    }
}
