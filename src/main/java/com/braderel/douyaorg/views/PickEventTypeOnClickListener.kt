/*
 * Starts ActivityReleaseEventType for a result under reqCodeType, passing the current event type's
 * id as "eventType_id".
 */
package com.braderel.douyaorg.views

import android.view.View

import org.jetbrains.anko.intentFor

internal class PickEventTypeOnClickListener(
    private val event: ActivityReleaseEvent
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // If eventType has no "id" key, an empty string is sent instead.
        val id = if (event.eventType.has("id")) event.eventType.getString("id") else ""
        event.startActivityForResult(event.intentFor<ActivityReleaseEventType>("eventType_id" to id),
                event.reqCodeType)
    }
}
