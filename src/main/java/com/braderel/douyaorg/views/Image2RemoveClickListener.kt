/*
 * Removes the first map in step.images2 whose "id" equals value, if one exists, then has gAdapter2
 * redraw the list.
 */
package com.braderel.douyaorg.views

import android.view.View

internal class Image2RemoveClickListener(
    private val step: ActivityCertificationSecondStep,
    private val value: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        val first = step.images2.firstOrNull { it["id"] == value }
        first?.let { step.images2.remove(it) }
        step.gAdapter2.notifyDataSetChanged()
    }
}
