/*
 * Reads a JSON record stored under Constants.KV_DIALOG_BID in the "config" MMKV store and, only
 * when its type is "bid", starts ActivityDialogBid with the record's id and title.
 */
package com.braderel.douyaorg.utils

import android.content.Context
import android.content.Intent
import com.tencent.mmkv.MMKV
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.utils.DialogActivity.ActivityDialogBid
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class BackToForeEventUtil{
    private val kv = MMKV.mmkvWithID("config")

    fun showBidDialog(context: Context){
        try {
            val data = kv.decodeString(Constants.KV_DIALOG_BID)
            val obj = JSONObject(data)
            if(obj.getString("type")!="bid")
                return
            context.startActivity(
                Intent(context.intentFor<ActivityDialogBid>()).apply {
                    // Required when the context is not an Activity, since starting an activity
                    // from such a context without it fails.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("id", obj.getString("id"))
                    putExtra("title", obj.getString("title"))
                }
            )

        }catch (e:Exception){
            // Unreadable or incomplete data ends up here, so no dialog opens.
            e.printStackTrace()
        }
    }
    companion object {
        fun run(context: Context){
            BackToForeEventUtil().apply {
                showBidDialog(context)
            }
        }

        fun showBidDialog(context: Context){
            BackToForeEventUtil().showBidDialog(context)
        }
    }
}
