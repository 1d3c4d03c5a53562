/*
 * Forwards any click to the activity's type chooser, ignoring the clicked view.
 */
package com.braderel.douyaorg.views

import android.view.View

class ChooseTypeClickListener(
    private val activity: ActivityCertificationFirstStep
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.chooseType()
    }
}
