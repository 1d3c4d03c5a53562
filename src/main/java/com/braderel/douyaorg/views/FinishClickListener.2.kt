package com.braderel.douyaorg.views

import android.view.View

class FinishClickListener(private val activity:ActivityCertificationSecondStep) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Closes the second step without submitting anything.
        activity.finish()
    }
}
