/*
 * Hides the soft keyboard from whichever view has focus, then opens the activity's time picker.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class PickTimeClickListener(
    private val activity: ActivityCertificationFirstStep
) : View.OnClickListener {
    override fun onClick(v: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(
            activity.currentFocus?.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
        activity.pickTime()
    }
}
