/*
 * On click, opens ActivityReleaseEventFlow for a result to edit one entry of the screen's
 * eventFlows.
 */
package com.braderel.douyaorg.views

import android.view.View
import org.jetbrains.anko.intentFor

internal class LoadEventFlowEditListener(private val event: ActivityReleaseEvent,
                                         private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // The entry goes as JSON text with its index, under request code reqCodeFlow.
        event.startActivityForResult(event.intentFor<ActivityReleaseEventFlow>(
            "flowObject" to event.eventFlows.getJSONObject(index).toString(),
            "index" to index
        ), event.reqCodeFlow)
    }
}
