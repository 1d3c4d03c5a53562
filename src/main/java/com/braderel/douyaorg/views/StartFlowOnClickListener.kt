/*
 * Starts ActivityReleaseEventFlow for a result under reqCodeFlow, always passing -1 as the "index"
 * extra.
 */
package com.braderel.douyaorg.views

import android.view.View

import org.jetbrains.anko.intentFor

internal class StartFlowOnClickListener(
    private val event: ActivityReleaseEvent
) : View.OnClickListener {
    override fun onClick(v: View?) {
        event.startActivityForResult(event.intentFor<ActivityReleaseEventFlow>("index" to -1),
            event.reqCodeFlow)
    }
}
