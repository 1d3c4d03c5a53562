// Stand-in for citypicker's beans (com.lljjcoder.bean): a region's 6-digit code and name.
package com.lljjcoder.bean

open class ProvinceBean(var id: String? = null, var name: String? = null)

open class CityBean(var id: String? = null, var name: String? = null)

open class DistrictBean(var id: String? = null, var name: String? = null)
