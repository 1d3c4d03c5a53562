/*
 * Overrides getStatus to give FragmentRewardListBase an empty status string.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentRewardListBase

class FragmentMyRewardList1 : FragmentRewardListBase() {
    override fun getStatus(): String {
        return ""
    }
}
