/*
 * On click, hides the soft keyboard from the focused window, then calls pickTime with "end" on the
 * release-event screen.
 */
package com.braderel.douyaorg.views

import android.view.View
import android.view.inputmethod.InputMethodManager

internal class HideKeyboardEndTimeOnClickListener(
    private val event: ActivityReleaseEvent,
    private val imm: InputMethodManager
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // With no focused view, a null window token is passed.
        imm.hideSoftInputFromWindow(event.currentFocus?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
        event.pickTime("end")
    }
}
