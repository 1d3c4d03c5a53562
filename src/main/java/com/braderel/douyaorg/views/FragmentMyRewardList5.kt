/*
 * Overrides getStatus to give FragmentRewardListBase the fixed status "CANCEL".
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.base.FragmentRewardListBase

class FragmentMyRewardList5 : FragmentRewardListBase() {
    override fun getStatus(): String {
        return "CANCEL"
    }
}
