/*
 * Overrides getStatus to give FragmentMyRewardListBase, not FragmentRewardListBase, the status
 * "IN_PERFORM".
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentMyRewardListBase

class FragmentMyRewardList3 : FragmentMyRewardListBase() {
    override fun getStatus(): String {
        return "IN_PERFORM"
    }
}
