/*
 * Closes the certification second-step activity when the bound view is clicked.
 */
package com.braderel.douyaorg.views

import android.view.View

internal class FinishClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.finish()
    }
}
