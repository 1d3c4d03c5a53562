// Stand-in for citypicker's citywheel.CityConfig (com.lljjcoder): the preset province, city and
// district names and the dialog's title and button styles.
package com.lljjcoder.citywheel

class CityConfig private constructor(b: Builder) {
    val province = b.province
    val city = b.city
    val district = b.district
    val titleTextSize = b.titleTextSize
    val titleTextColor = b.titleTextColor
    val confirmTextColor = b.confirmTextColor
    val confirmTextSize = b.confirmTextSize
    val cancelTextColor = b.cancelTextColor
    val cancelTextSize = b.cancelTextSize

    class Builder {
        internal var province: String? = null
        internal var city: String? = null
        internal var district: String? = null
        internal var titleTextSize = 18
        internal var titleTextColor = "#000000"
        internal var confirmTextColor = "#0000FF"
        internal var confirmTextSize = 16
        internal var cancelTextColor = "#000000"
        internal var cancelTextSize = 16

        fun province(value: String) = apply { province = value }
        fun city(value: String) = apply { city = value }
        fun district(value: String) = apply { district = value }
        fun titleTextSize(value: Int) = apply { titleTextSize = value }
        fun titleTextColor(value: String) = apply { titleTextColor = value }
        fun confirTextColor(value: String) = apply { confirmTextColor = value }
        fun confirmTextSize(value: Int) = apply { confirmTextSize = value }
        fun cancelTextSize(value: Int) = apply { cancelTextSize = value }
        fun cancelTextColor(value: String) = apply { cancelTextColor = value }
        fun build() = CityConfig(this)
    }
}
