package com.braderel.douyaorg.views

import android.view.View
import org.jetbrains.anko.selector

/**
 * Offers the two visibility choices and hands the answer to InfoShowItemListener.
 */
class PublicInfoClickListener(val activity: ActivityCertificationSecondStep) : View.OnClickListener{

    override fun onClick(v: View?) {
        val selectedArr =  listOf("是", "否")
        // InfoShowItemListener gets the same list the dialog shows, in this order.
        activity.selector("是否公开信息", selectedArr, InfoShowItemListener(activity, selectedArr))
    }
}
