/*
 * Starts ActivitySelectLocation for a result, tagged with reqCodeDistrict so the reply can be told
 * apart.
 */
package com.braderel.douyaorg.views

import android.view.View

import org.jetbrains.anko.intentFor

internal class PickDistrictOnClickListener(
    private val event: ActivityReleaseEvent
) : View.OnClickListener {
    override fun onClick(v: View?) {
        event.startActivityForResult(event.intentFor<ActivitySelectLocation>(), event.reqCodeDistrict)
    }
}
