/*
 * Passes each click on the bound view to the activity's chooseRealm.
 */
package com.braderel.douyaorg.views

import android.view.View

internal class RealmClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.chooseRealm()
    }
}
