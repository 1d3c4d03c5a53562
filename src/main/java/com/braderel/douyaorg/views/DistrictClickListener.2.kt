package com.braderel.douyaorg.views

import android.view.View
import android.view.inputmethod.InputMethodManager

internal class DistrictClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener {
    /**
     * Hides the soft keyboard before picking; with no focused view a null token is passed.
     */
    override fun onClick(v: View) {
        (activity.getSystemService("input_method") as InputMethodManager)
                .hideSoftInputFromWindow(activity.currentFocus?.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS)
        activity.pickDistrict(activity.ad_code)
    }
}
