/*
 * On click, shows a yes/no selector, records the answer on the activity as a "1" or "0" flag, and
 * echoes the choice in a text view.
 */
package com.braderel.douyaorg.views

import android.view.View
import android.widget.TextView
import com.braderel.douyaorg.R
import org.jetbrains.anko.selector

internal class InvoiceOfferClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener {
    override fun onClick(view: View) {
        val selectItems = listOf("是", "否")
        activity.selector("是否提供慈善发票", selectItems) { _, i ->
            activity.is_invoice_offer = if (i == 0) "1" else "0"
            activity.findViewById<TextView>(R.id.text_is_invoice_offer).text = selectItems[i]
            activity.findViewById<TextView>(R.id.text_is_invoice_offer).setTextColor(activity.resources.getColor(R.color.m_charcoal_grey))
        }
    }
}
