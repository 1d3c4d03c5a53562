// Stand-in for Tencent's MMKV (com.tencent.mmkv). The real library needs native libraries that
// don't exist for the JVM; this one keeps each MMKV id's values in SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String) {

    // Looked up on each use, so the values follow the context that initialize() was last given.
    private val prefs: SharedPreferences
        get() = (context ?: throw IllegalStateException("You should Call MMKV.initialize() first."))
            .getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean {
        prefs.edit().putString(key, value).commit()
        // Always true here, even if commit fails, while MMKV's encode reports whether the write
        // succeeded.
        return true
    }

    fun encode(key: String, value: Int): Boolean {
        prefs.edit().putInt(key, value).commit()
        return true
    }

    fun encode(key: String, value: Long): Boolean {
        prefs.edit().putLong(key, value).commit()
        return true
    }

    fun encode(key: String, value: Boolean): Boolean {
        prefs.edit().putBoolean(key, value).commit()
        return true
    }

    fun decodeString(key: String): String? = decodeString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(ctx: Context): String {
            context = ctx.applicationContext
            return ctx.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(id: String): MMKV = MMKV(id)
    }
}
