/*
 * On click, it asks the certification activity to reload the current user and passes an
 * OpenMainCallback to run when the reload calls back.
 */
package com.braderel.douyaorg.views

import android.view.View

class ConfirmClickListener(val activity: ActivityCertificationThirdStep) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.reloadCurrentUser(true,
            OpenMainCallback(this)
        )
    }
}
