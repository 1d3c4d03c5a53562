/*
 * Runs when the user reload calls back and finishes the second-step activity.
 */
package com.braderel.douyaorg.views

import com.braderel.douyaorg.v2.base.interfaces.Callback

class ReloadFinishCallback(private val parent: SubmitUserInfoCallback) :
    Callback {
    override fun call() {
        parent.activity.finish()
    }
}
