/*
 * Event list tab whose getStatus returns TO_REVIEW to the base.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentEventListBase

class FragmentEventList4: FragmentEventListBase(){
    override fun getStatus(): String?{
        return "TO_REVIEW"
    }
}
