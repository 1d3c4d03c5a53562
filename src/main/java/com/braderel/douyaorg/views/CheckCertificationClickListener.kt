/*
 * Forwards any click to the activity's certification check; the clicked view is ignored.
 */
package com.braderel.douyaorg.views

import android.view.View

class CheckCertificationClickListener(
    private val activity: ActivityCertificationFirstStep
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.checkForCertification()
    }
}
