/*
 * Asks for confirmation in an alert dialog before submitting; only the positive button calls the
 * activity's submit.
 */
package com.braderel.douyaorg.views

import android.view.View
import com.braderel.douyaorg.R
import org.jetbrains.anko.alert

class ConfirmSubmitClickListener(
    private val activity: ActivityCertificationFirstStep
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.alert {
            titleResource = R.string.msg_confirm_submit_certification
            positiveButton(android.R.string.yes) {
                activity.submitCertification()
            }
            // The empty handler still adds a cancel button, which just closes the dialog.
            negativeButton(android.R.string.no) {}
        }.show()
    }
}
