/*
 * Click handler that delegates to the release screen's showPhotoChoice, passing nothing from the
 * view.
 */
package com.braderel.douyaorg.views

import android.view.View

internal class ShowPhotoChoiceOnClickListener(
    private val event: ActivityReleaseEvent
) : View.OnClickListener {
    override fun onClick(v: View?) {
        event.showPhotoChoice()
    }
}
