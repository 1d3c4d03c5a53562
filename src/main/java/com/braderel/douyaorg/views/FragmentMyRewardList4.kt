/*
 * Overrides getStatus to give FragmentMyRewardListBase the fixed status "DONE".
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentMyRewardListBase

class FragmentMyRewardList4 : FragmentMyRewardListBase() {
    override fun getStatus(): String {
        return "DONE"
    }
}
