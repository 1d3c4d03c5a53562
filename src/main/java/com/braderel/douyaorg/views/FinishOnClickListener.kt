/*
 * Click handler that calls finish() on the release-event activity it was given.
 */
package com.braderel.douyaorg.views

import android.view.View

internal class FinishOnClickListener(
    private val event: ActivityReleaseEvent
) : View.OnClickListener {
    override fun onClick(v: View?) {
        event.finish()
    }
}
