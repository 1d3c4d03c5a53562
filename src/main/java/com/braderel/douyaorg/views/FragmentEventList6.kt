/*
 * Event list tab whose getStatus returns IN_DRAFT to the base.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentEventListBase

class FragmentEventList6: FragmentEventListBase(){
    override fun getStatus(): String?{
        return "IN_DRAFT"
    }
}
