/*
 * Event list tab whose getStatus returns IN_RECRUIT to the base.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentEventListBase

class FragmentEventList2: FragmentEventListBase(){
    override fun getStatus(): String?{
        return "IN_RECRUIT"
    }
}
