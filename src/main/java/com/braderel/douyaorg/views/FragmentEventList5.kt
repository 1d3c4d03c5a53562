/*
 * Event list tab whose getStatus returns DONE_SUCCESS to the base.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentEventListBase

class FragmentEventList5: FragmentEventListBase(){
    override fun getStatus(): String?{
        return "DONE_SUCCESS"
    }
}
