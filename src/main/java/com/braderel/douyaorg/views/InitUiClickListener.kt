/*
 * On click, calls the screen's edit(true) when its intent has an event_id extra, otherwise
 * add(true).
 */
package com.braderel.douyaorg.views

import android.view.View

internal class InitUiClickListener(private val event: ActivityReleaseEvent) : View.OnClickListener {
    override fun onClick(v: View) {
        if (event.intent.hasExtra("event_id"))
            event.edit(true)
        else event.add(true)


    }
}
