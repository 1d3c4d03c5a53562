package com.braderel.douyaorg.views

import android.view.View

class SubmitClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Submission logic stays in the activity; this only forwards the click.
        activity.submitUserInfo()
    }
}
