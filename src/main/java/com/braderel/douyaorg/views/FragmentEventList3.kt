/*
 * Event list tab whose getStatus returns IN_PERFORM to the base.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentEventListBase

class FragmentEventList3: FragmentEventListBase(){
    override fun getStatus(): String?{
        return "IN_PERFORM"
    }
}
