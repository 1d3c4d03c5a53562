/*
 * On click, removes the flow at the given index from the screen's eventFlows, then calls
 * loadEventFlow to redraw the list.
 */
package com.braderel.douyaorg.views

import android.view.View

internal class LoadEventFlowDeleteListener(private val event: ActivityReleaseEvent,
                                           private val index: Int): View.OnClickListener {
    override fun onClick(v: View) {
        event.eventFlows.remove(index)
        event.loadEventFlow()
    }
}
