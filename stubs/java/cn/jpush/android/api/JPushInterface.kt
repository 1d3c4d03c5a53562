// Stand-in for JPush (cn.jpush.android.api), an outside push service that can't be reached here.
// It keeps one registration id for this install and delivers nothing.
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {
    private const val PREFS = "jpush_stand_in"

    @JvmStatic
    fun init(context: Context) {
        getRegistrationID(context)
    }

    @JvmStatic
    fun setDebugMode(debug: Boolean) {}

    @JvmStatic
    fun getRegistrationID(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Never empty in this stub, unlike JPush, whose registration id comes from its server and
        // is empty until registration succeeds.
        return prefs.getString("registration_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").take(19).also {
                prefs.edit().putString("registration_id", it).apply()
            }
    }
}
