/*
 * Forwards any click to the activity's scale chooser; the clicked view is ignored.
 */
package com.braderel.douyaorg.views

import android.view.View

class ChooseScaleClickListener(
    private val activity: ActivityCertificationFirstStep
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.chooseScale()
    }
}
