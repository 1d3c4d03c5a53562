/*
 * Reads values fixed into the installed app: a manifest meta-data entry by key, and a name suffix
 * taken from the first entry in the app's own APK whose path starts with a given prefix.
 */
package com.braderel.douyaorg.utils

import android.content.Context
import android.content.pm.PackageManager
import java.util.zip.ZipFile

object Pkg {
    /**
     * 从manefest获取meta信息
     */
    fun getMetaInfoFromManifest(context: Context, key:String): String {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A missing key or a missing meta-data bundle gives an empty string, and non-string values
        // come back through toString.
        val msg = appInfo.metaData?.get(key)?.toString()
        return msg ?: ""
    }

    fun getApkFileName(context: Context, prefix: String): String {
        ZipFile(context.applicationInfo.sourceDir).use {
            it.entries().iterator().forEach {zipEntry ->
                if (zipEntry.name.startsWith(prefix)){
                    val name = zipEntry.name
                    val arr = name.split("_")
                    if (arr.size > 1){
                        // For entry "META-INF/ch_a_b" with prefix "META-INF/ch", arr[0] is
                        // "META-INF/ch", so the result is "a_b". Everything after the first
                        // underscore is kept.
                        return name.substring(arr[0].length + 1)
                    }
                    // Only the first matching entry counts; if it has no underscore, the search
                    // ends with an empty string.
                    return ""
                }
            }
        }

        return ""
    }


}
