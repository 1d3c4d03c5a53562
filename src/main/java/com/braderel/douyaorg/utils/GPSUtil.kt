/*
 * Converts a point by taking it into polar form, nudging the radius and angle by small terms from
 * the other coordinate, and adding fixed offsets back in Cartesian form.
 */
package com.braderel.douyaorg.utils

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GPSUtil {
    private const val X_PI = Math.PI * 3000.0 / 180.0

    /** Converts GCJ-02 (AMap) coordinates to BD-09 (Baidu): [0] is the latitude, [1] the longitude. */
    @JvmStatic
    fun gcj02_To_Bd09(lat: Double, lon: Double): DoubleArray {
        val z = sqrt(lon * lon + lat * lat) + 0.00002 * sin(lat * X_PI)
        val theta = atan2(lat, lon) + 0.000003 * cos(lon * X_PI)
        // Because theta is atan2(lat, lon), z·sin gives the latitude and z·cos the longitude,
        // matching the input order.
        return doubleArrayOf(z * sin(theta) + 0.006, z * cos(theta) + 0.0065)
    }
}
