/*
 * Shows a dialog whose positive button opens the system details page for this app, where the user
 * can grant a permission denied earlier; the negative button only dismisses.
 */
package com.braderel.douyaorg.utils.FilePicker.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object DialogUtil {
    /** Tells which permission is missing and offers the app's settings page. */
    @JvmStatic
    fun showPermissionDialog(activity: Activity, text: String) {
        AlertDialog.Builder(activity)
            .setTitle("权限申请")
            .setMessage("请在设置中允许“$text”权限，以便选择文件")
            .setPositiveButton("去设置") { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
