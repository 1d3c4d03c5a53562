package com.braderel.douyaorg.views

import android.view.View

internal class BackClickListener(private val step: ActivityCertificationFirstStep): View.OnClickListener {
    override fun onClick(view: View?) {
        // Any tap closes the step screen. The view argument is ignored.
        step.finish()
    }
}
