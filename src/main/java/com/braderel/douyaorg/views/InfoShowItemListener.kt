/*
 * Handles a dialog choice by storing a flag on the activity and showing the chosen label in dark
 * text.
 */
package com.braderel.douyaorg.views

import android.content.DialogInterface
import android.widget.TextView
import com.braderel.douyaorg.R

internal class InfoShowItemListener(private val activity: ActivityCertificationSecondStep,
                                    private val selectItems: List<String>) : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, i: Int) {
        // Index 0 stores "1" and any other index stores "0", so the affirmative item must come
        // first.
        activity.is_info_show = if (i == 0) "1" else "0"
        activity.findViewById<TextView>(R.id.text_is_info_show).text = selectItems[i]
        activity.findViewById<TextView>(R.id.text_is_info_show)
                .setTextColor(activity.resources.getColor(R.color.m_charcoal_grey))
    }

}
