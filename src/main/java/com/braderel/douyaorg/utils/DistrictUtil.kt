/*
 * Resolves six-digit region codes to names from a bundled JSON resource that maps each parent code
 * to an object of child code to name. A code's parent is computed arithmetically, with provinces
 * under "86"; the name lookups find that parent, then read the child, and the full-name builder
 * climbs parents until none is left.
 */
package com.braderel.douyaorg.utils

import android.content.Context
import com.braderel.douyaorg.R
import org.json.JSONObject

class DistrictUtil(context: Context) {
    /**
     * Parsed once, on the first lookup, from the raw resource.
     */
    private val areaData: JSONObject by lazy {
        JSONObject(context.resources.openRawResource(R.raw.china_area_data)
            .bufferedReader().use { it.readText() })
    }

    fun getDistrictParentCode(code: String): String? {
        if(!Regex("^[1-9]\\d{5}\$").matches(code))
            return null
        val iCode = code.toInt()
        if (iCode%10000 == 0)//省份 如 120000，450000
            return "86"
        if (iCode%100 == 0)//市级，上级为省份
            return (iCode / 10000 * 10000).toString()
        // Example: 120105 gives 120100, and city 450100 gives 450000.
        return (iCode / 100 * 100).toString()
    }

    fun getProvinceName(code: String): String?{
        if(!Regex("^[1-9]\\d{5}\$").matches(code))
            return null
        val pCode = code.substring(0, 2) + "0000"
        return getDistrictNameByCode(pCode)
    }

    fun getCityName(code: String): String?{
        if(!Regex("^[1-9]\\d{5}\$").matches(code))
            return null
        if(code.endsWith("0000"))
            return null
        val pcCode = code.substring(0, 4) + "00"
        return getDistrictNameByCode(pcCode)
    }

    fun getDistrictName(code: String): String?{
        if(!Regex("^[1-9]\\d{5}\$").matches(code))
            return null
        if(code.endsWith("00"))
            return null
        return getDistrictNameByCode(code)
    }

    fun getDistrictNameByCode(code: String): String{
        getDistrictParentCode(code)?.let {
            if(!areaData.has(it)) return ""
            val parent = areaData.getJSONObject(it)
            if (!parent.has(code))
                return ""
            return parent.getString(code)
        }
        return ""
    }

    fun getDistrictFullNameByCode(code: String): String{
        val codes = arrayListOf<String>()
        var ccode: String? = code
        // For 120105 the list fills as "", province, city, district: "86" is looked up too and
        // yields "", has no parent, and ends the loop; trim removes the leading space that empty
        // entry leaves.
        while (ccode != null){
            getDistrictNameByCode(ccode)?.let {
                codes.add(0,it)
                ccode = getDistrictParentCode(ccode!!)
            }?: break
        }
        return codes.joinToString(" ").trim()
    }
}
