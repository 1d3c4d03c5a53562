// Stand-in for citypicker's style.citylist.utils.CityListLoader (com.lljjcoder): loads the regions
// from the app's res/raw/china_area_data ({parent code: {code: name}}, "86" for the provinces).
package com.lljjcoder.style.citylist.utils

import android.content.Context
import org.json.JSONObject

class CityListLoader private constructor() {
    var areaData: JSONObject? = null
        private set

    fun loadProData(context: Context) {
        if (areaData != null) return
        val res = context.resources
        val id = res.getIdentifier("china_area_data", "raw", context.packageName)
        areaData = JSONObject(res.openRawResource(id).bufferedReader().use { it.readText() })
    }

    /** The (code, name) children of a code, in the data's order; empty when it has none. */
    fun children(code: String?): List<Pair<String, String>> {
        val obj = code?.let { areaData?.optJSONObject(it) } ?: return emptyList()
        return obj.keys().asSequence().map { it to obj.getString(it) }.toList()
    }

    companion object {
        private val instance = CityListLoader()

        @JvmStatic
        fun getInstance(): CityListLoader = instance
    }
}
