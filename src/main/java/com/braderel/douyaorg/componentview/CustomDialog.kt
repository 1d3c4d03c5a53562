/*
 * Opens a dialog styled with R.style.custom_dialog whose whole content is the layout resource
 * passed to the constructor.
 */
package com.braderel.douyaorg.componentview

import android.app.Dialog
import android.content.Context

import com.braderel.douyaorg.R

class CustomDialog(context: Context, layoutId: Int) : Dialog(context, R.style.custom_dialog) {
    init {
        this.setContentView(layoutId)
    }
}
