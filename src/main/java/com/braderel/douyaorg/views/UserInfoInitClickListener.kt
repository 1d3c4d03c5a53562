/*
 * On click, it delegates to the second-step activity's userInfoInit.
 */
package com.braderel.douyaorg.views

import android.view.View

class UserInfoInitClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener{
    override fun onClick(v: View?) {
        activity.userInfoInit()
    }
}
