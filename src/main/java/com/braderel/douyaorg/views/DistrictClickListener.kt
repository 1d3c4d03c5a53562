/*
 * Forwards a click to the certification step's district picker, passing the step's current
 * cert_ad_code.
 */
package com.braderel.douyaorg.views

import android.view.View

internal class DistrictClickListener(private val step: ActivityCertificationFirstStep): View.OnClickListener {
    override fun onClick(view: View?) {
        step.pickDistrict(step.cert_ad_code)
    }
}
