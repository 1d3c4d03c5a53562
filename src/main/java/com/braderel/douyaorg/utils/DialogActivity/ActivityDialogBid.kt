/*
 * Shows a "bid won" dialog inside an activity. On creation it clears the config store's pending
 * bid-dialog flag. It then inflates CustomDialog with the bid layout, puts the intent's "title"
 * into the tip text, and wires the confirm button to open ActivityWebViewReward with the intent's
 * "id" as "reward_id". Dismissing the dialog finishes the activity, so the activity lasts only as
 * long as its dialog.
 */
package com.braderel.douyaorg.utils.DialogActivity

import android.app.ActionBar
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.braderel.douyaorg.R
import com.braderel.douyaorg.componentview.CustomDialog
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.utils.SystemUtil
import com.braderel.douyaorg.views.ActivityWebViewReward
import org.jetbrains.anko.intentFor

class ActivityDialogBid: ActivityDialogBase()
{
    private val kv = MMKV.mmkvWithID("config")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The flag is cleared before the dialog is built, so it stays removed even if dialog setup
        // fails.
        removeSPKey()
        showDialog()
    }

    override fun onPause()
    {
        super.onPause()
        // Passing zero for both animations suppresses the transition when the activity leaves the
        // foreground.
        overridePendingTransition(0,0)
    }

    private fun removeSPKey(){
        kv.removeValueForKey(Constants.KV_DIALOG_BID)
    }

    private fun showDialog(){
        CustomDialog(this,R.layout.layout_dialog_bid).apply {
            val tips: TextView = findViewById(R.id.tv_tips)
            val btnConfirm: Button = findViewById(R.id.btn_confirm)
            try {
                tips.text="恭喜你已中标\"${intent.getStringExtra("title")}\""
                btnConfirm.setOnClickListener{
                    startActivity(intentFor<ActivityWebViewReward>("reward_id" to intent.getStringExtra("id")))
                    // The dismiss listener below finishes this host activity.
                    dismiss()
                }
                setOnDismissListener { finish() }
                show()
                // The integer division happens first, so a 1080 px wide screen gives 216 * 4 = 864
                // px.
                window?.setLayout((SystemUtil.getScreenWidth(this@ActivityDialogBid) / 5)*4, ActionBar.LayoutParams.WRAP_CONTENT)
            }catch (e:Exception){
                // On any setup error the host activity closes rather than staying open without a
                // dialog.
                finish()
                e.printStackTrace()
            }
        }
    }
}
