/*
 * Runs after the user reload and starts ActivityMain from the activity reached through the parent
 * listener.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import com.braderel.douyaorg.v2.base.interfaces.Callback
import org.jetbrains.anko.intentFor

class OpenMainCallback(private val parent: ConfirmClickListener) :
    Callback {
    override fun call() {
        val intent = parent.activity.intentFor<ActivityMain>()
        // Assigning flags replaces any earlier ones, and CLEAR_TOP closes the activities stacked
        // above an existing ActivityMain.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        parent.activity.startActivity(intent)
    }
}
