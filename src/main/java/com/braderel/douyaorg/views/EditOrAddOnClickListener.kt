package com.braderel.douyaorg.views

import android.view.View

/**
 * Edits the event when an "event_id" extra was passed in, otherwise adds a new one.
 */
internal class EditOrAddOnClickListener(private val event: ActivityReleaseEvent) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only the extra's presence decides; its value is ignored, and both paths pass false.
        if (event.intent.hasExtra("event_id")) {
            event.edit(false)
        } else {
            event.add(false)
        }
    }
}
