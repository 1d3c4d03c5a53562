// Stand-in for citypicker's Interface.OnCityItemClickListener (com.lljjcoder).
package com.lljjcoder.Interface

import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean

/**
 * Unlike citypicker's class, which also has an onCancel callback to override, this stub offers
 * only onSelected.
 */
abstract class OnCityItemClickListener {
    open fun onSelected(province: ProvinceBean?, city: CityBean?, district: DistrictBean?) {}
}
