package com.braderel.douyaorg.views

import android.view.View

class BackClickListener(private val activity: ActivityCertificationThirdStep) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Closes this step without reloading the user.
        activity.finish()
    }
}
