package com.braderel.douyaorg.utils.DialogActivity

import androidx.appcompat.app.AppCompatActivity

/**
 * A bare host for popups drawn over the current screen: no content view of its own, and a
 * translucent theme in the manifest.
 */
open class ActivityDialogBase : AppCompatActivity()
