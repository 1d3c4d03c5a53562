/*
 * Overrides getStatus to give FragmentRewardListBase the fixed status "IN_BID".
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentRewardListBase

class FragmentMyRewardList2 : FragmentRewardListBase() {
    override fun getStatus(): String {
        return "IN_BID"
    }
}
