/*
 * Runs the app's sign-out and upgrade flows for an ActivityBase: it signs the user out, asks the
 * server whether a newer Android build exists, shows an upgrade dialog and opens the store or a
 * download link. checkForUpdate sends the version query. When the reply marks an update, it passes
 * the reply's data object to alertUpdate, whose buttons call doUpdate with or without the browser
 * flag. Each network path wraps its work in the activity's loadStart and loadEnd. logout also
 * clears the saved current user from CustomConfig before restarting ActivityMain.
 */
package com.braderel.douyaorg.v2.helpers

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.GET
import com.braderel.douyaorg.v2.base.interfaces.Callback
import com.braderel.douyaorg.views.ActivityMain
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.json.JSONObject

class AppActionHelper {
    private val config: CustomConfig by lazy { CustomConfig.getInstance() }

    /**
     * Signs out locally without waiting for the server. The logout request is sent, but the stored
     * user is cleared and the main screen is started at once, so the callbacks only end the
     * loading state.
     */
    fun logout(activity: ActivityBase) {
        activity.loadStart()
        // When api is null no request is sent and loadEnd is not reached from here; the local
        // sign-out below still runs.
        activity.api?.also {
            it.doRESTRequest(
                GET,
                RESTResource.MEMBER,
                null,
                "logout",
                null,
                null,
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        activity.loadEnd()
                    }

                    override fun onError(resp: JSONObject) {
                        activity.loadEnd()
                    }
                }
            )
        }

        // Clearing currentUser and persisting it with save() keeps the user signed out after a
        // restart.
        with(CustomConfig.getInstance()) {
            currentUser = null
            save()
        }
        val intent = Intent(activity, ActivityMain::class.java)
        // CLEAR_TASK together with NEW_TASK drops every activity of the current task, so the back
        // button cannot return to the signed-out user's screens.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    or Intent.FLAG_ACTIVITY_NEW_TASK
        )
        activity.startActivity(intent)
    }



    /**
     * Opens the upgrade target. By default this is the store listing for this package, with the
     * server-given android_download_url as fallback; with fromBrowser set it goes straight to that
     * URL. A null or empty URL means nothing is opened on that path.
     */
    fun doUpdate(activity: ActivityBase, targetVersion: JSONObject, fromBrowser: Boolean = false) {
        if (!fromBrowser) {
            try {
                // The market scheme is handled only when a store app is installed; otherwise
                // startActivity throws and the catch falls back to the download link.
                val uri = Uri.parse("market://details?id=${activity.packageName}")
                val it = Intent(Intent.ACTION_VIEW, uri)
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(it)
            } catch (e: Exception) {
                e.printStackTrace().also { Log.d("ggg", it.toString()) }
                if (!targetVersion.isNull("android_download_url") && targetVersion.getString("android_download_url") != "")
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(targetVersion.getString("android_download_url"))
                        )
                    )
            }
        } else {
            // This is the same null-and-empty check as the fallback, so a missing link makes the
            // browser path do nothing.
            if (!targetVersion.isNull("android_download_url") && targetVersion.getString("android_download_url") != "")
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(targetVersion.getString("android_download_url"))
                    )
                )
        }


    }

    /**
     * Asks the server about a newer build for the installed versionName. The callback runs after a
     * successful reply whether or not a dialog is shown, but not on error; the default callback
     * does nothing.
     */
    fun checkForUpdate(
            activity: ActivityBase,
            callback: Callback = object : Callback {
                override fun call() {}
            }
    ) {
        val version = activity.packageManager
                .getPackageInfo(activity.packageName, 0).versionName
        Log.d("ggg", version)
        activity.loadStart()
        activity.api?.also {
            it.doRESTRequest(
                GET,
                RESTResource.HOME,
                null,
                "getAppUpgradeEdition",
                mutableMapOf("type" to "android", "version" to version),
                null,
                null,
                object : ApiCallback<JSONObject>() {
                    // The caller's callback is not invoked when the request fails.
                    override fun onError(resp: JSONObject) {
                        activity.loadEnd()
                    }

                    override fun onSuccess(resp: JSONObject) {
                        Log.d("ggg", resp.toString())
                        // getJSONObject, getString and getBoolean throw JSONException when the key
                        // is absent, so the reply must carry data with is_update and constraint.
                        val data = resp.getJSONObject("data")
                        val needConstraint = data.getString("is_update") == "Yes"
                                && data.getBoolean("constraint")
                        // The net effect of the two steps is that targetVersion is data exactly
                        // when is_update is "Yes". For is_update "Yes" with constraint false, the
                        // if is skipped and the dialog is optional. With constraint true,
                        // needConstraint is true, data is kept and the dialog is forced. For
                        // is_update "No", needConstraint is false and targetVersion becomes null.
                        var targetVersion: JSONObject? = data
                        if (data.getString("is_update") != "Yes"
                                || data.getBoolean("constraint")
                        ) targetVersion = if (needConstraint) data else null
                        // • is_update，Yes 可以更新；No 它是最新的
                        // • constraint，true 强制更新

                        if (targetVersion == null) {
                            callback.call()
                            activity.loadEnd()
                            return
                        }
                        // The callback runs right after the dialog is shown, not after the user
                        // answers it.
                        alertUpdate(activity, targetVersion, needConstraint)
                        activity.loadEnd()
                        callback.call()
                    }
                }
            )
        }
    }

    /**
     * Builds and shows a non-cancelable upgrade dialog with the target's update_log; forceUpdate
     * hides the only button that closes it.
     */
    fun alertUpdate(
        activity: ActivityBase,
        target: JSONObject,
        forceUpdate: Boolean
    ){
        // lateinit lets the dismiss handler inside the builder refer to the dialog that the same
        // expression returns from show().
        lateinit var dialog: DialogInterface
        dialog = activity.alert {
            // Back presses and touches outside do not close the dialog, so only the last button
            // can close it.
            isCancelable = false
            customView {
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    imageView {
                        imageResource = R.mipmap.update
                    }.lparams(wrapContent, wrapContent) {
                        topMargin = dip(15)
                    }
                    textView {
                        text = "发现新版本！"
                        textSize = 16f
                        textColor = Color.parseColor("#ff0000")
                        typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    }.lparams(wrapContent, wrapContent) {
                        margin = dip(10)
                    }

                    textView {
                        text = target.getString("update_log")
                        textSize = 14f
                        textColor = Color.parseColor("#333333")
                    }.lparams(wrapContent, wrapContent) {
                        margin = dip(15)
                    }

                    // Neither update button dismisses the dialog; they only launch the store or
                    // the link.
                    button {
                        text = "立即更新"
                        onClick { doUpdate(activity, target) }
                        backgroundResource = R.drawable.active_radius50_green_style
                        textColor = Color.parseColor("#ffffff")
                        textSize = 16f
                    }.lparams(matchParent, dip(40)) {
                        bottomMargin = dip(15)
                        leftMargin = dip(30)
                        rightMargin = dip(30)
                    }

                    button {
                        text = "浏览器更新"
                        onClick { doUpdate(activity, target, true) }
                        backgroundResource = R.drawable.active_radius50_pink_style
                        textColor = Color.parseColor("#ffffff")
                        textSize = 16f
                    }.lparams(matchParent, dip(40)) {
                        bottomMargin = dip(15)
                        leftMargin = dip(30)
                        rightMargin = dip(30)
                    }

                    button {
                        text = "下次再说"
                        // In forced mode the button is GONE and gets no click handler, so nothing
                        // in the dialog can close it.
                        if (forceUpdate)
                            visibility = View.GONE
                        else {
                            onClick { dialog.dismiss() }
                            backgroundResource = R.drawable.active_radius50_e2_style
                            textColor = Color.parseColor("#ffffff")
                            textSize = 16f
                        }
                    }.lparams(matchParent, dip(40)) {
                        bottomMargin = dip(15)
                        leftMargin = dip(30)
                        rightMargin = dip(30)
                    }
                }
            }
        }.show()
    }

}
