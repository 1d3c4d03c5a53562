package com.braderel.douyaorg.views

import android.view.View
import org.jetbrains.anko.selector

/**
 * Offers the two visibility choices and hands the answer to PublicInfoSelector.
 */
class PublicInfoClickListener(private val activity: ActivityCertificationSecondStep) : View.OnClickListener{

    override fun onClick(v: View?) {
        val selectedArr =  listOf("是", "否")
        // PublicInfoSelector gets the same list the dialog shows, in this order.
        activity.selector("是否公开信息", selectedArr, PublicInfoSelector(this, selectedArr))
    }
}
